package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.StandIn;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK 3.x WebDialog: show() sends at once, keeps what was sent in
 * {@link #sent} and completes on the main looper ("apprequests": "request" and "to[i]", the ids
 * in the "to" parameter or else all friends; "feed": "post_id").
 */
public class WebDialog {

	/** Each dialog sent: its parameters, "action" and the result keys. */
	public static final List<Bundle> sent = new ArrayList<Bundle>();

	private final String action;
	private final Bundle parameters;
	private final OnCompleteListener listener;

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class Builder {
		private final String action;
		private final Bundle parameters;
		private OnCompleteListener listener;

		Builder(Context context, Session session, String action, Bundle parameters) {
			if (session == null || !session.isOpened()) {
				throw new FacebookException("Attempted to use a Session that was not open.");
			}
			this.action = action;
			this.parameters = parameters;
		}

		public Builder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(action, parameters, listener);
		}
	}

	public static class RequestsDialogBuilder extends Builder {
		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, session, "apprequests", parameters);
		}
	}

	public static class FeedDialogBuilder extends Builder {
		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, session, "feed", parameters);
		}
	}

	WebDialog(String action, Bundle parameters, OnCompleteListener listener) {
		this.action = action;
		this.parameters = parameters;
		this.listener = listener;
	}

	public void show() {
		final Bundle result = send(action, parameters);
		if (listener != null) {
			StandIn.post(() -> listener.onComplete(result, null));
		}
	}

	/** Records a dialog as sent and returns its result. */
	public static Bundle send(String action, Bundle parameters) {
		Bundle record = parameters == null ? new Bundle() : new Bundle(parameters);
		Bundle result = new Bundle();
		if ("feed".equals(action)) {
			result.putString("post_id", StandIn.get("id") + "_" + (sent.size() + 1));
		} else {
			result.putString("request", String.valueOf(900000 + sent.size() + 1));
			List<String> to = new ArrayList<String>();
			for (String id : record.getString("to", "").split(",")) {
				if (id.trim().length() > 0) {
					to.add(id.trim());
				}
			}
			if (to.isEmpty()) {
				for (GraphUser friend : StandIn.friends()) {
					to.add(friend.getId());
				}
			}
			for (int i = 0; i < to.size(); i++) {
				result.putString("to[" + i + "]", to.get(i));
			}
		}
		record.putString("action", action);
		record.putAll(result);
		sent.add(record);
		return result;
	}
}
