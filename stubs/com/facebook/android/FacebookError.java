package com.facebook.android;

/** Stand-in for the old Facebook SDK FacebookError. */
public class FacebookError extends RuntimeException {

	public FacebookError(String message) {
		super(message);
	}
}
