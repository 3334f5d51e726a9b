/*
 * Stand-in for com.google.firebase.auth.AuthCredential (Firebase Authentication): a provider's
 * proof of a user's identity, handed to FirebaseAuth.signInWithCredential.
 */
package com.google.firebase.auth;

public class AuthCredential {

	private final String mProvider;
	final String mIdToken;

	AuthCredential(String provider, String idToken) {
		mProvider = provider;
		mIdToken = idToken;
	}

	public String getProvider() {
		return mProvider;
	}
}
