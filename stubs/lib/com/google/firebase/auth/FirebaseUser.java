/*
 * Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Authentication): the signed-in
 * user. Its provider id is "firebase"; its provider data holds the e-mail of the provider account
 * it signed in with.
 */
package com.google.firebase.auth;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.List;

public class FirebaseUser implements UserInfo {

	private final String mUid;
	private final String mEmail;
	private final String mDisplayName;
	private final List<UserInfo> mProviderData;

	FirebaseUser(final String uid, final String email, final String displayName) {
		mUid = uid;
		mEmail = email;
		mDisplayName = displayName;
		// The one entry offers only an e-mail, where Firebase lists a full UserInfo for each
		// provider.
		mProviderData = Collections.<UserInfo>singletonList(new UserInfo() {
			public String getEmail() {
				return email;
			}
		});
	}

	public String getUid() {
		return mUid;
	}

	public String getProviderId() {
		return "firebase";
	}

	@Override
	public String getEmail() {
		return mEmail;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	@NonNull
	public List<? extends UserInfo> getProviderData() {
		return mProviderData;
	}

	@Override
	public String toString() {
		return "FirebaseUser{uid=" + mUid + ", email=" + mEmail + "}";
	}
}
