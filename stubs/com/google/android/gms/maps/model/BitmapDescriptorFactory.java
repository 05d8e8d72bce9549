// Stand-in for Maps v2's BitmapDescriptorFactory (renderer not rebuilt).
package com.google.android.gms.maps.model;

/**
 * Works before map initialization, unlike Maps v2's factory.
 */
public final class BitmapDescriptorFactory {
	public static final float HUE_RED = 0f;
	public static final float HUE_AZURE = 210f;

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId, HUE_RED);
	}

	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(0, hue);
	}
}
