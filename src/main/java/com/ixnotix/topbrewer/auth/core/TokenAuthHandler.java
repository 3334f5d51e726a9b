package com.ixnotix.topbrewer.auth.core;

import com.google.firebase.auth.FirebaseUser;

/**
 * Interface for defining callbacks based on the results of the authentication methods in Firebase.
 * User and Provider errors are grouped as distinct callback methods.
 */
public interface TokenAuthHandler {
	/**
	 * The delegate forwards both error methods to the matching Callback methods and ignores
	 * onSuccess.
	 */
	void onUserError(FirebaseLoginError error);

	void onProviderError(FirebaseLoginError error);

	void onSuccess(FirebaseUser firebaseUser);
}
