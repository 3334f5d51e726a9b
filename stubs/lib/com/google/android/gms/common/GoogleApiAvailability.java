/*
 * Stand-in for com.google.android.gms.common.GoogleApiAvailability (Play services): says whether
 * Play services can be used. The stand-in services in stubs/ are always present, so it answers
 * ConnectionResult.SUCCESS.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return INSTANCE;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
