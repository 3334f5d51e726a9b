package com.ixnotix.topbrewer.auth.google;

/**
 * Static Google Auth Integers representing actions to perform with the Google provider.
 */
public class GoogleActions {
	/**
	 * Request codes start at 9000, so SIGN_IN is 9000 and SIGN_OUT is 9001.
	 */
	private static int base = 9_000;
	public static int SIGN_IN = base + 0;
	public static int SIGN_OUT = base + 1;
}
