/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes (Google sign-in):
 * the status codes of a failed sign-in (carried by an ApiException).
 */
package com.google.android.gms.auth.api.signin;

/**
 * Only the cancel code is here; the real class also defines SIGN_IN_FAILED and others.
 */
public final class GoogleSignInStatusCodes {
	/** The user left the account picker without choosing an account. */
	public static final int SIGN_IN_CANCELLED = 12501;

	private GoogleSignInStatusCodes() {
	}
}
