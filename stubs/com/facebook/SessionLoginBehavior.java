package com.facebook;

/** Stand-in for the Facebook SDK 3.x SessionLoginBehavior. */
public enum SessionLoginBehavior {
	SSO_WITH_FALLBACK
}
