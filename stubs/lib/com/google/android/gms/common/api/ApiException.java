/*
 * Stand-in for com.google.android.gms.common.api.ApiException (Play services): a failed Play
 * services call with its status code (for Google sign-in, see GoogleSignInStatusCodes).
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {

	private final int mStatusCode;

	/**
	 * Takes a bare int here, while the real ApiException is built from a Status.
	 */
	public ApiException(int statusCode) {
		super("Status code " + statusCode);
		mStatusCode = statusCode;
	}

	public int getStatusCode() {
		return mStatusCode;
	}
}
