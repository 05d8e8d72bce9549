package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import com.facebook.StandIn;
import com.facebook.widget.WebDialog;

/** Stand-in for the old Facebook SDK dialog API: a dialog is sent as by WebDialog. */
public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Facebook(String appId) {
	}

	public void dialog(Context context, String action, Bundle parameters, final DialogListener listener) {
		final Bundle result = WebDialog.send(action, parameters);
		StandIn.post(() -> listener.onComplete(result));
	}
}
