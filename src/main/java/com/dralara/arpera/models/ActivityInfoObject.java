/*
 * Holds a name along with an identifier string computed from that name.
 */
package com.dralara.arpera.models;

public class ActivityInfoObject {

	public String name, identification;

	public ActivityInfoObject(String AIOName) {
		this.name = AIOName;
		generateUniqueIdentification(AIOName);
	}

	public void generateUniqueIdentification(String baseKey) {
		this.name = baseKey;
		// Generate base ID
		baseKey = baseKey + String.valueOf(System.currentTimeMillis());
		// The name gets the current epoch millis appended before hashing, e.g. "run" at 1000
		// hashes "run1000", so equal names built in the same millisecond get equal ids.
		this.identification = String.valueOf(baseKey.hashCode());
	}

	@Override
	public String toString() {
		String retrunString = "AIOName: " + this.name;
		retrunString += "|| AIOId: " + this.identification;
		return retrunString;
	}
}
