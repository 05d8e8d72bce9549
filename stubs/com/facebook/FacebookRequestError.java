package com.facebook;

/** Stand-in for the Facebook SDK 3.x FacebookRequestError. */
public class FacebookRequestError {

	private final String message;

	public FacebookRequestError(String message) {
		this.message = message;
	}

	public String getErrorMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "FacebookRequestError: " + message;
	}
}
