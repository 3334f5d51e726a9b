/*
 * This class wraps the Firebase singletons. Its constructor turns on offline persistence for the
 * database and registers an auth-state listener. The listener mirrors the current user and saves
 * the email of the user's first provider into preferences. getLoginId and isLoggedIn read that
 * email and fall back to the stored preference when nothing is cached. Logged in here therefore
 * means a non-empty email is known, not merely that a FirebaseUser exists.
 */
package com.ixnotix.topbrewer.database;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.ixnotix.topbrewer.preferences.PreferenceHelper;
import com.ixnotix.topbrewer.preferences.PreferenceHelper_;
import com.ixnotix.topbrewer.utils.Logger;

public class FirebaseManager {

	private static final String TAG = "FirebaseManager";
	protected PreferenceHelper _pref;
	private String mUserIdentity; // email of the first provider, if any

	private final FirebaseDatabase _firebaseDatabase;
	private FirebaseAuth.AuthStateListener mAuthStateListener;
	private FirebaseUser mAuthUser;

	public FirebaseManager(Context context) {
		FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
		// Firebase accepts this setting only before the database instance is otherwise used, so
		// this constructor must run before any database access.
		firebaseDatabase.setPersistenceEnabled(true);

		_pref = PreferenceHelper_.getInstance_(context);

		_firebaseDatabase = firebaseDatabase;
		initListener();
	}

	private void initListener() {
		if (mAuthStateListener != null) {
			return;
		}

		mAuthStateListener = new FirebaseAuth.AuthStateListener() {
			@Override
			@SuppressWarnings("VisibleForTests")
			public void onAuthStateChanged(@NonNull FirebaseAuth auth) {
				FirebaseUser user = auth.getCurrentUser();
				Logger.debug(TAG, "onAuthStateChanged() user = [" + user + "]" + (user != null ? ", prov = [" + user.getProviderId() + "]" : ""));
				if (user != null) {
					// JUST CHANGED TO LOGGED IN
					mAuthUser = user;
					// Only the first provider entry is consulted; with no provider data the login
					// id becomes null.
					UserInfo firstProvider = user.getProviderData().isEmpty() ? null : user.getProviderData().get(0);
					String email = firstProvider == null ? null : firstProvider.getEmail();
					// An empty email is stored as null, so a user without an email counts as
					// logged out for isLoggedIn.
					if (email != null && email.isEmpty()) {
						email = null;
					}
					updateLoginId(email);
				} else {
					// JUST CHANGED TO LOGGED OUT
					mAuthUser = null;
					updateLoginId(null);
				}
			}
		};

		getFirebaseAuth().addAuthStateListener(mAuthStateListener);
	}

	public FirebaseUser getAuth() {
		if (mAuthUser == null) {
			mAuthUser = getFirebaseAuth().getCurrentUser();
		}
		return mAuthUser;
	}

	public FirebaseAuth getFirebaseAuth() {
		return FirebaseAuth.getInstance();
	}

	public static String encodePath(@Nullable String path) {
		// Characters not allowed in Firebase keys are replaced with percent escapes; for example
		// "a.b#c" becomes "a%2Eb%23c". A null path returns null.
		return path != null ? path
				.replaceAll("\\.", "%2E")
				.replaceAll("#", "%23")
				.replaceAll("\\$", "%24")
				.replaceAll("\\[", "%5B")
				.replaceAll("]", "%5D") : null;
	}

	private void updateLoginId(String loginId) {
		mUserIdentity = loginId;
		_pref.setUserIdentity(loginId);
	}

	@Nullable
	public String getLoginId() {
		// A null cache reloads from preferences, for example in a new process before the listener
		// fires. After a logout this reads back the null that was just stored.
		if (mUserIdentity == null) {
			mUserIdentity = _pref.getUserIdentity();
		}
		return mUserIdentity;
	}

	public boolean isLoggedIn() {
		String loginId = getLoginId();
		return loginId != null && !loginId.isEmpty();
	}

	// DATABASE INTEGRATION

	public DatabaseReference getFirebaseRef() {
		return _firebaseDatabase.getReference();
	}
}
