/*
 * Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Authentication): the signed-in
 * user. Its provider id is "firebase"; its provider data holds the profile of the provider it
 * signed in with.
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

	FirebaseUser(final String uid, final String email, final String displayName, final String providerId,
			final String providerUid) {
		mUid = uid;
		mEmail = email;
		mDisplayName = displayName;
		mProviderData = Collections.<UserInfo>singletonList(new UserInfo() {
			public String getUid() {
				return providerUid;
			}

			public String getProviderId() {
				return providerId;
			}

			public String getEmail() {
				return email;
			}

			public String getDisplayName() {
				return displayName;
			}
		});
	}

	@Override
	public String getUid() {
		return mUid;
	}

	@Override
	public String getProviderId() {
		return "firebase";
	}

	@Override
	public String getEmail() {
		return mEmail;
	}

	@Override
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
