/*
 * Ties a layout resource id to a string key and an arbitrary attached object. The copy constructor
 * and clone copy the three references, so the attached object is shared rather than duplicated.
 * Equality compares the description, the resource and the attached object's class name.
 */
package com.dralara.arpera.quiz;

import android.text.TextUtils;

public class VInterfaces {
	private Integer resource;
	private String description;
	private Object o;

	
	/**
	 * Defaults differ from the copy of a null source: here resource is 0 and description is
	 * "NULL".
	 */
	public VInterfaces() {
		resource = 0;
		description = "NULL";
		o = null;
	}
	
	public VInterfaces( Integer resources, String description, Object o) {
		this.description = description;
		this.resource = resources;
		this.o = o;
	}
	
	/**
	 * A null source leaves all three fields null.
	 */
	public VInterfaces( VInterfaces vi) {
		
		if (vi != null) {
			this.description = vi.getDescription();
			this.resource = vi.getResource();
			this.o = vi.getOBjectVisualInterface();
		}
		
	}

	public Integer getResource() {
		return resource;
	}

	public void setResource(Integer resource) {
		this.resource = resource;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Object getOBjectVisualInterface() {
		return o;
	}

	public void setOBjectVisualInterface(Object o) {
		this.o = o;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) return false;
		if (this == o) return true;
		VInterfaces i = (VInterfaces) o;
		
		// Description, resource and the attached object's class are compared by value; a null
		// object matches only a null one.
		Object theirs = i.getOBjectVisualInterface(), mine = this.getOBjectVisualInterface();
		// Two entries whose attached objects are distinct but of the same class compare equal.
		if (TextUtils.equals(i.getDescription(), this.getDescription()) && (theirs == null ? mine == null : mine != null && theirs.getClass().getName().equals(mine.getClass().getName())) && (i.getResource() == null ? this.getResource() == null : i.getResource().equals(this.getResource()))) {
			return true;	
		}
		
		return false;
	}

	@Override
	public String toString() {

		// The parts are joined without separators; description "tvTimer" and resource 5 give
		// "VInterfacesDescription: tvTimerEndereco Resourse: 5".
		final StringBuilder out = new StringBuilder("VInterfaces");
			 out.append("Description: ").append(this.description);
			 out.append("Endereco Resourse: ").append(this.resource);

		return out.toString();
	}
	
	/**
	 * Builds the copy through the copy constructor instead of Object.clone, so the class need not
	 * implement Cloneable.
	 */
	@Override
	public VInterfaces clone() {
		return new VInterfaces(this);
	}
	
}
