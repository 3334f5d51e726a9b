/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (Google sign-in): the
 * Google account the user chose in the account picker. The test host plays the user and puts one
 * into the picker's result (see GoogleSignIn). Its ID token is the account's claims (sub, email,
 * name) as Base64 JSON, unsigned: the stand-in FirebaseAuth reads them back from the credential.
 */
package com.google.android.gms.auth.api.signin;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Serializable here so it can ride in an intent extra; the real account is Parcelable and has
 * getters such as getEmail.
 */
public class GoogleSignInAccount implements Serializable {

	private final String mId;
	private final String mEmail;
	private final String mDisplayName;

	public GoogleSignInAccount(String id, String email, String displayName) {
		mId = id;
		mEmail = email;
		mDisplayName = displayName;
	}

	public String getIdToken() {
		try {
			JSONObject claims = new JSONObject().put("sub", mId).put("email", mEmail).put("name", mDisplayName);
			return Base64.encodeToString(claims.toString().getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
