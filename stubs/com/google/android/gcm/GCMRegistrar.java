// Stand-in for the GCM client's GCMRegistrar (push service not rebuilt): ids are made up locally
// and handed to <package>.GCMIntentService as REGISTRATION intents, as the real client does.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private GCMRegistrar() {
	}

	/**
	 * Empty here; the real client throws UnsupportedOperationException on a device without the
	 * Google services framework.
	 */
	public static void checkDevice(Context context) {
	}

	/**
	 * Empty here; the real client throws IllegalStateException when the manifest lacks the needed
	 * permissions or receiver.
	 */
	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString("regId", "");
	}

	public static void register(Context context, String... senderIds) {
		String id = "standin-" + UUID.randomUUID();
		store(context, id);
		deliver(context, new Intent(ACTION_REGISTRATION).putExtra("registration_id", id));
	}

	public static void unregister(Context context) {
		store(context, "");
		deliver(context, new Intent(ACTION_REGISTRATION).putExtra("unregistered", context.getPackageName()));
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean("onServer", flag).commit();
	}

	static void store(Context context, String id) {
		prefs(context).edit().putString("regId", id).commit();
	}

	static void deliver(Context context, Intent intent) {
		String pkg = context.getPackageName();
		intent.setClassName(pkg, pkg + ".GCMIntentService");
		context.startService(intent);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}
}
