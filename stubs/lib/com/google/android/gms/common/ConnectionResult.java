/*
 * Stand-in for com.google.android.gms.common.ConnectionResult (Play services): the status codes
 * GoogleApiAvailability answers with.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}
}
