/*
 * Stand-in for com.google.firebase.auth.GoogleAuthProvider (Firebase Authentication): turns a
 * Google sign-in ID token into a credential for FirebaseAuth.
 */
package com.google.firebase.auth;

import androidx.annotation.Nullable;

public class GoogleAuthProvider {

	public static final String PROVIDER_ID = "google.com";

	private GoogleAuthProvider() {
	}

	/**
	 * accessToken is ignored here; Firebase passes it on with the credential.
	 */
	public static AuthCredential getCredential(@Nullable String idToken, @Nullable String accessToken) {
		return new AuthCredential(PROVIDER_ID, idToken);
	}
}
