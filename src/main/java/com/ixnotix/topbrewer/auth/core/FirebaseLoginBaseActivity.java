/*
 * Connects an AppCompatActivity to a FirebaseLoginBaseDelegate. The delegate gets its FirebaseAuth
 * through getFirebaseAuth, and onCreate gives it a callback that relays each login event to the
 * matching protected hook. The delegate is started in onStart, stopped in onStop and receives
 * every activity result. The public methods pass provider setup, prompt display and reset on to
 * it.
 */
package com.ixnotix.topbrewer.auth.core;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

/**
 * Activity with Firebase login through a FirebaseLoginBaseDelegate. Subclasses provide the
 * FirebaseAuth instance, enable providers and show the login prompt; login state changes and
 * errors come back through the onFirebase* callbacks.
 */
public abstract class FirebaseLoginBaseActivity extends AppCompatActivity {

	/**
	 * Built together with the activity; each getFirebaseRef call from the delegate asks
	 * getFirebaseAuth again.
	 */
	private final FirebaseLoginBaseDelegate mDelegate = new FirebaseLoginBaseDelegate() {
		@Override
		protected FirebaseAuth getFirebaseRef() {
			return getFirebaseAuth();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Callback is an inner class of the delegate, so mDelegate.new binds this callback to
		// mDelegate itself.
		mDelegate.setCallback(mDelegate.new Callback() {
			@Override
			void onFirebaseLoginProviderError(FirebaseLoginError firebaseError) {
				FirebaseLoginBaseActivity.this.onFirebaseLoginProviderError(firebaseError);
			}

			@Override
			void onFirebaseLoginUserError(FirebaseLoginError firebaseError) {
				FirebaseLoginBaseActivity.this.onFirebaseLoginUserError(firebaseError);
			}

			@Override
			void onFirebaseLoggedIn(FirebaseUser authData) {
				FirebaseLoginBaseActivity.this.onFirebaseLoggedIn(authData);
			}

			@Override
			void onFirebaseLoggedOut() {
				FirebaseLoginBaseActivity.this.onFirebaseLoggedOut();
			}
		});
	}

	/**
	 * The FirebaseAuth instance to log in with. First called from onStart.
	 */
	protected abstract FirebaseAuth getFirebaseAuth();

	/**
	 * These two hooks are empty by default, so subclasses override them only when needed, unlike
	 * the abstract error hooks.
	 */
	protected void onFirebaseLoggedIn(FirebaseUser authData) {
	}

	protected void onFirebaseLoggedOut() {
	}

	protected abstract void onFirebaseLoginProviderError(FirebaseLoginError firebaseError);

	protected abstract void onFirebaseLoginUserError(FirebaseLoginError firebaseError);

	@Override
	protected void onStart() {
		super.onStart();
		mDelegate.start();
	}

	@Override
	protected void onStop() {
		// The delegate stops before super.onStop, the reverse of onStart, where it starts after
		// super.onStart.
		mDelegate.stop();
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every request code is passed on after the activity's own handling, and the delegate
		// decides which codes matter.
		mDelegate.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Adds a provider to the prompt built next; a prompt that exists keeps its buttons.
	 */
	public void setEnabledAuthProvider(AuthProviderType provider) {
		mDelegate.addEnabledAuthProvider(provider);
	}

	public void showFirebaseLoginPrompt() {
		mDelegate.showLoginPrompt(this);
	}

	/**
	 * Makes the prompt ready for another try after an error.
	 */
	public void resetFirebaseLoginDialog() {
		mDelegate.resetLoginDialog();
	}
}
