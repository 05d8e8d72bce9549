package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK 3.x Request: answers from standin.properties on the main looper.
 * A POST to "me/photos" is kept in {@link #uploads}; a GET of an app request id answers the
 * request sent through WebDialog ("id", "message", "data").
 */
public class Request {

	/** Parameters of each photo upload, in order. */
	public static final List<Bundle> uploads = new ArrayList<Bundle>();

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters == null ? new Bundle() : parameters;
		this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
		this.callback = callback;
	}

	private static boolean open(Session session) {
		return session != null && session.isOpened();
	}

	private static Response response(Session session, GraphObject graphObject, String failure) {
		if (!open(session)) {
			failure = "Session is not open";
		}
		return failure == null ? new Response(graphObject, null) : new Response(null, new FacebookRequestError(failure));
	}

	/** The request goes out at once, with the session as it is now; the answer comes on the main looper. */
	public static void executeMeRequestAsync(final Session session, final GraphUserCallback callback) {
		GraphUser user = StandIn.account();
		Response response = response(session, user, null);
		StandIn.post(() -> callback.onCompleted(response.getError() == null ? user : null, response));
	}

	public static void executeMyFriendsRequestAsync(final Session session, final GraphUserListCallback callback) {
		List<GraphUser> friends = open(session) ? StandIn.friends() : null;
		Response response = response(session, null, null);
		StandIn.post(() -> callback.onCompleted(friends, response));
	}

	public static void executeBatchAsync(Request... requests) {
		for (Request request : requests) {
			request.executeAsync();
		}
	}

	public void executeAsync() {
		StandIn.post(() -> {
			Response response = answer();
			if (callback != null) {
				callback.onCompleted(response);
			}
		});
	}

	private Response answer() {
		GraphObject graphObject = new GraphObject();
		if (httpMethod == HttpMethod.POST && "me/photos".equals(graphPath)) {
			if (!open(session)) {
				return response(session, null, null);
			}
			uploads.add(new Bundle(parameters));
			graphObject.setProperty("id", "photo" + uploads.size());
			return response(session, graphObject, null);
		}
		if (httpMethod == HttpMethod.GET) {
			for (Bundle sent : WebDialog.sent) {
				if (graphPath != null && graphPath.equals(sent.getString("request"))) {
					graphObject.setProperty("id", graphPath);
					graphObject.setProperty("message", sent.getString("message"));
					graphObject.setProperty("data", sent.getString("data"));
					return response(session, graphObject, null);
				}
			}
		}
		return response(session, null, "Unsupported request: " + httpMethod + " " + graphPath);
	}
}
