// Stand-in for the GCM client's GCMBaseIntentService (push service not rebuilt): passes
// REGISTRATION and RECEIVE intents on to the app's callbacks, extras as they came.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Unlike the GCM client library, this stub ignores the sender ids and hands every registration
 * error straight to onError, with no retry or backoff.
 */
public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	public final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
			onMessage(context, intent);
		} else if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
			String id = intent.getStringExtra("registration_id");
			String gone = intent.getStringExtra("unregistered");
			String error = intent.getStringExtra("error");
			if (id != null) {
				GCMRegistrar.store(context, id);
				onRegistered(context, id);
			} else if (gone != null) {
				GCMRegistrar.store(context, "");
				onUnregistered(context, gone);
			} else if (error != null) {
				onError(context, error);
			}
		}
	}
}
