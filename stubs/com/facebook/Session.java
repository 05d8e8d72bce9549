package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.List;

/**
 * Stand-in for the Facebook SDK 3.x Session: signs the account of standin.properties in and keeps
 * the sign-in in the SharedPreferences "com.facebook.standin" until it is cleared. Without a kept
 * sign-in, openForRead opens as the SDK's login screen returns: its result goes to the activity's
 * onActivityResult, which hands it to {@link #onActivityResult}.
 */
public class Session {

	static final int LOGIN_REQUEST = 0xface;
	private static Session active;
	private final Context context;
	private SessionState state = SessionState.CREATED;
	private String token;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {
		private final Context context;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setApplicationId(String applicationId) {
			return this;
		}

		public Session build() {
			return new Session(context);
		}
	}

	public static class OpenRequest {
		final Activity activity;
		StatusCallback callback;

		public OpenRequest(Activity activity) {
			this.activity = activity;
		}

		public OpenRequest setDefaultAudience(SessionDefaultAudience audience) {
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior behavior) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	private OpenRequest pending;

	Session(Context context) {
		this.context = context;
		token = prefs(context).getString("token", null);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.facebook.standin", Context.MODE_PRIVATE);
	}

	public static Session getActiveSession() {
		return active;
	}

	public static void setActiveSession(Session session) {
		active = session;
	}

	/** Opens and activates a session only if a sign-in was stored, else returns null. */
	public static Session openActiveSessionFromCache(Context context) {
		String stored = prefs(context).getString("token", null);
		if (stored == null) {
			return null;
		}
		Session session = new Session(context);
		session.token = stored;
		session.state = SessionState.OPENED;
		active = session;
		return session;
	}

	/** Opens at once with a kept sign-in, else after the login screen's result (OK) reaches the activity. */
	public void openForRead(final OpenRequest request) {
		pending = request;
		if (token != null) {
			open();
			return;
		}
		state = SessionState.OPENING;
		StandIn.post(() -> StandIn.result(request.activity, LOGIN_REQUEST, Activity.RESULT_OK));
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (requestCode != LOGIN_REQUEST || state != SessionState.OPENING) {
			return false;
		}
		if (resultCode == Activity.RESULT_OK) {
			token = StandIn.get("token");
			open();
		} else {
			state = SessionState.CLOSED;
		}
		return true;
	}

	/** Opens with the token, keeps it and posts OPENED to the request's callback. */
	private void open() {
		state = SessionState.OPENED;
		prefs(context).edit().putString("token", token).commit();
		if (pending != null && pending.callback != null) {
			StatusCallback callback = pending.callback;
			StandIn.post(() -> callback.call(this, SessionState.OPENED, null));
		}
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public SessionState getState() {
		return state;
	}

	public String getAccessToken() {
		return token;
	}

	public void closeAndClearTokenInformation() {
		prefs(context).edit().remove("token").commit();
		token = null;
		state = SessionState.CLOSED;
	}
}
