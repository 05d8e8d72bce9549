// Stand-in for Google Play services' ConnectionResult (services not rebuilt): the SUCCESS code.
package com.google.android.gms.common;

public final class ConnectionResult {
	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}
}
