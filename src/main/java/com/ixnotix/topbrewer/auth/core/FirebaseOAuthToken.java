/*
 * This is a login payload holding either a username and password (mode SIMPLE) or an
 * AuthCredential (mode COMPLEX). Each constructor sets the fields of the other form to null, so
 * readers should branch on mode.
 */
package com.ixnotix.topbrewer.auth.core;

import com.google.firebase.auth.AuthCredential;

/**
 * Defines the auth token payload based on a username, password, or AuthCredential token.
 */
public class FirebaseOAuthToken {

	public static final int SIMPLE = 1;

	public static final int COMPLEX = 2;

	public final int mode;
	public final String password;
	public final String username;
	public final AuthCredential credential;

	public FirebaseOAuthToken(String username, String password) {
		this.mode = SIMPLE;
		this.username = username;
		this.password = password;
		this.credential = null;
	}

	public FirebaseOAuthToken(AuthCredential credential) {
		this.mode = COMPLEX;
		this.credential = credential;
		this.username = null;
		this.password = null;
	}
}
