/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient (Google sign-in): gives
 * the intent that opens the account picker. The app starts it for a result; the picker is not
 * rebuilt, the test host plays it (see GoogleSignIn).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

/**
 * signOut and revokeAccess are absent here, unlike the real client.
 */
public class GoogleSignInClient {

	GoogleSignInClient() {
	}

	public Intent getSignInIntent() {
		return new Intent(GoogleSignIn.ACTION_SIGN_IN);
	}
}
