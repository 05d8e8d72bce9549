package com.facebook.internal;

import android.content.Context;

import com.facebook.Session;

/**
 * Stand-in for the Facebook SDK 3.x SessionTracker: the session set, or the active session when
 * none is set. State changes are not reported to the callback.
 */
public class SessionTracker {

	private Session session;

	public SessionTracker(Context context, Session.StatusCallback callback) {
	}

	public Session getSession() {
		return session != null ? session : Session.getActiveSession();
	}

	public void setSession(Session session) {
		this.session = session;
	}
}
