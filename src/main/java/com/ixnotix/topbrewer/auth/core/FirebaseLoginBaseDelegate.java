package com.ixnotix.topbrewer.auth.core;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class that incorporates basic Firebase Authentication functionality. Can be used as a
 * delegate in any component by delegating all Activity callbacks and calling getAuth or
 * isLoggedIn at anytime to examine login state.
 * <p>
 * In order to use this, override the <code>getFirebaseRef()</code> method to
 * provide it the FirebaseAuth instance to use.
 * <p>
 * Login state changes and errors are forwarded to the registered Callback.
 */
public abstract class FirebaseLoginBaseDelegate {

	private final String TAG = "FirebaseLoginBaseAct";
	private List<AuthProviderType> mEnabledProviders;
	private TokenAuthHandler mHandler;
	private FirebaseUser mAuthUser;
	/**
	 * Null when no prompt exists. logout clears it, so the next prompt is built from the current
	 * providers.
	 */
	private FirebaseLoginDialog mDialog;

	private Callback mCallback;
	private FirebaseAuth.AuthStateListener mAuthStateListener;
	private DialogInterface mDialogDismissHandler;

	/**
	 * Error methods must be implemented, while login and logout default to no-ops.
	 */
	public abstract class Callback {
		abstract void onFirebaseLoginProviderError(FirebaseLoginError firebaseError);
		abstract void onFirebaseLoginUserError(FirebaseLoginError firebaseError);
		void onFirebaseLoggedIn(FirebaseUser authData) {}
		void onFirebaseLoggedOut() {}
	}

	/**
	 * initHandlers runs inside this constructor. A subclass override therefore runs before that
	 * subclass's own fields are initialised.
	 */
	public FirebaseLoginBaseDelegate() {
		initHandlers();
	}

	protected abstract FirebaseAuth getFirebaseRef();

	public FirebaseLoginBaseDelegate setCallback(Callback callback) {
		mCallback = callback;
		return this;
	}

	/**
	 * Caches the first non-null user. The auth listener replaces the cached user on login and
	 * clears it on logout.
	 */
	public FirebaseUser getAuth() {
		if (mAuthUser == null) {
			mAuthUser = getFirebaseRef().getCurrentUser();
		}
		return mAuthUser;
	}

	/**
	 * Reads the current user without updating the cache.
	 */
	public boolean isLoggedIn() {
		return mAuthUser != null || getFirebaseRef().getCurrentUser() != null;
	}

	/**
	 * Override this method to do additional actions when the client logs in.
	 */
	protected void onFirebaseLoggedIn(FirebaseUser authUser) {
		if (mCallback != null) {
			mCallback.onFirebaseLoggedIn(authUser);
		}
	}

	/**
	 * Override this method to do additional actions when the client logs out.
	 */
	protected void onFirebaseLoggedOut() {
		if (mCallback != null) {
			mCallback.onFirebaseLoggedOut();
		}
	}

	/**
	 * Override to do additional actions on Firebase authorization error
	 */
	protected void onFirebaseLoginProviderError(FirebaseLoginError firebaseError) {
		if (mCallback != null) {
			mCallback.onFirebaseLoginProviderError(firebaseError);
		}
	}

	/**
	 * Override to do additional actions on user error.
	 */
	protected void onFirebaseLoginUserError(FirebaseLoginError firebaseError) {
		if (mCallback != null) {
			mCallback.onFirebaseLoginUserError(firebaseError);
		}
	}

	/**
	 * Logs out through the login dialog, creating it first if needed.
	 */
	public void logout(FragmentActivity activity) {
		// The dialog is created only to perform the logout and is dropped straight afterwards.
		if (mDialog == null) createLoginPrompt(activity);
		mDialog.logout();
		mDialog = null;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mDialog != null) {
			mDialog.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Precondition: addEnabledAuthProvider was called at least once, because mEnabledProviders
	 * stays null until then. An existing dialog is reused as is.
	 */
	private void createLoginPrompt(FragmentActivity activity) {

		if (mDialog != null) return;

		mDialog = new FirebaseLoginDialog();
		for (AuthProviderType ep : mEnabledProviders) {
			mDialog.setEnabledProvider(ep);
		}
		mDialog.setRef(getFirebaseRef()).setHandler(mHandler);
	}

	public void showLoginPrompt(FragmentActivity activity) {
		createLoginPrompt(activity);
		mDialog.show(activity.getFragmentManager(), "SignInFragment");
	}

	public void dismissLoginPrompt() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	public void resetLoginDialog() {
		if (mDialog != null) mDialog.reset();
	}

	public void addEnabledAuthProvider(AuthProviderType ep) {
		// The list is created on first use with room for every provider type. Duplicates are not
		// filtered.
		if (mEnabledProviders == null)
			mEnabledProviders = new ArrayList<>(AuthProviderType.values().length);
		mEnabledProviders.add(ep);
	}

	protected void initHandlers() {
		// onSuccess is empty because logins are reported through the auth state listener instead.
		mHandler = new TokenAuthHandler() {

			@Override
			public void onUserError(FirebaseLoginError error) {
				onFirebaseLoginUserError(error);
			}

			@Override
			public void onProviderError(FirebaseLoginError error) {
                onFirebaseLoginProviderError(error);
			}

			@Override
			public void onSuccess(FirebaseUser firebaseUser) {
			}
		};

		mAuthStateListener = new FirebaseAuth.AuthStateListener() {
			@Override
			public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
				if (firebaseAuth.getCurrentUser() != null) {
					mAuthUser = firebaseAuth.getCurrentUser();
					onFirebaseLoggedIn(mAuthUser);
				} else {
					mAuthUser = null;
					onFirebaseLoggedOut();
				}
			}
		};

		// Clearing mDialog on cancel or dismiss makes the next showLoginPrompt build a new dialog.
		mDialogDismissHandler = new DialogInterface() {
			@Override
			public void cancel() {
				mDialog = null;
			}

			@Override
			public void dismiss() {
				mDialog = null;
			}
		};
	}

	/**
	 * start and stop must be paired, or the listener stays registered on the shared FirebaseAuth.
	 */
	public void start() {
		getFirebaseRef().addAuthStateListener(mAuthStateListener);
	}

	protected void stop() {
		getFirebaseRef().removeAuthStateListener(mAuthStateListener);
	}
}
