// Stand-in for BugSense's BugSenseHandler (crash reporting service not rebuilt): logs, sends nothing.
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public final class BugSenseHandler {
	private static final String TAG = "BugSense";

	private BugSenseHandler() {
	}

	public static void initAndStartSession(Context context, String apiKey) {
		Log.d(TAG, "session start");
	}

	public static void closeSession(Context context) {
		Log.d(TAG, "session close");
	}

	public static void sendEvent(String event) {
		Log.i(TAG, event);
	}
}
