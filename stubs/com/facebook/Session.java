package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.List;

/**
 * Stand-in for the Facebook SDK 3.x Session: signs the account of standin.properties in at once
 * and keeps the sign-in in the SharedPreferences "com.facebook.standin" until it is cleared.
 */
public class Session {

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
		StatusCallback callback;

		public OpenRequest(Activity activity) {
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

	Session(Context context) {
		this.context = context;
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

	/** Opens at once (as after the SDK's login screen) and posts OPENED to the request's callback. */
	public void openForRead(final OpenRequest request) {
		token = StandIn.get("token");
		state = SessionState.OPENED;
		prefs(context).edit().putString("token", token).commit();
		if (request != null && request.callback != null) {
			StandIn.post(() -> request.callback.call(this, SessionState.OPENED, null));
		}
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return true;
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
