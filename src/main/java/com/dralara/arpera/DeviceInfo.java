package com.dralara.arpera;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size in pixels, read once from the display metrics.
 */
public class DeviceInfo {

	public int screenWidth, screenHeight;

	public DeviceInfo(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
	}
}
