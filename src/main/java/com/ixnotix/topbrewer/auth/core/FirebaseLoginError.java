/*
 * Immutable pair of a FirebaseResponse reason and a message; toString prints them as the reason, a
 * colon and the message.
 */
package com.ixnotix.topbrewer.auth.core;

/**
 * A failed login: the reason code and the message of the provider or Firebase.
 */
public class FirebaseLoginError {

	public final FirebaseResponse error;
	public final String message;

	public FirebaseLoginError(FirebaseResponse error, String message) {
		this.error = error;
		this.message = message;
	}

	@Override
	public String toString() {
		return error + ": " + message;
	}
}
