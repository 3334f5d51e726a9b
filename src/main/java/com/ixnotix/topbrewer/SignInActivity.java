/*
 * This activity shows the Firebase login dialog with only Google enabled whenever it resumes
 * unverified. It finishes with RESULT_OK after a login and with RESULT_CANCELED when the dialog is
 * cancelled. The FirebaseAuth it uses comes from the injected LoyaltyService, which also records
 * each sign-in. Provider and user errors reset the dialog instead of closing the activity, so the
 * user can try again.
 */
package com.ixnotix.topbrewer;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.ixnotix.topbrewer.auth.core.AuthProviderType;
import com.ixnotix.topbrewer.auth.core.DialogCallback;
import com.ixnotix.topbrewer.auth.core.FirebaseLoginBaseActivity;
import com.ixnotix.topbrewer.auth.core.FirebaseLoginError;
import com.ixnotix.topbrewer.services.LoyaltyService;
import com.ixnotix.topbrewer.utils.Logger;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_social_sign_in)
public class SignInActivity extends FirebaseLoginBaseActivity implements DialogCallback {

	public static final String TAG = "SignInActivity";

	@Bean
	protected LoyaltyService _loyaltyService;

	private boolean verified;

	@Override
	protected void onStart() {
		super.onStart();
		setEnabledAuthProvider(AuthProviderType.GOOGLE);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// The verified flag stops a second prompt during the delay before finish(). The fragment
		// tag check stops a new dialog from being stacked on one that is already showing after a
		// resume.
		if (!verified && !isDialogShowing()) {
			showFirebaseLoginPrompt();
		}
	}

	private boolean isDialogShowing() {
		return getFragmentManager().findFragmentByTag("SignInFragment") != null;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onFirebaseLoggedIn(@NonNull FirebaseUser authUser) {
		Logger.debug(TAG, "Logged in to " + authUser.getProviderId());
		// Recording the sign-in and finishing are posted 200 ms later, while verified is set at
		// once below, so a resume in between will not reopen the prompt.
		new Handler().postDelayed(
			new Runnable() {
				@Override
				public void run() {
					// record the sign-in and close the activity
					_loyaltyService.updateUserSignIn(authUser);
					setResult(Activity.RESULT_OK);
					// Passing zero for both animations closes the activity without a transition,
					// matching onDialogCancelled.
					overridePendingTransition(0, 0);
					finish();
				}
			}, 200);
		verified = true;
	}

	@Override
	public void onFirebaseLoggedOut() {
		Logger.debug(TAG, "Logged out");
	}

	@Override
	public void onFirebaseLoginProviderError(FirebaseLoginError firebaseError) {
		Logger.error(TAG, "Login provider error: " + firebaseError.toString());
		resetFirebaseLoginDialog();
	}

	@Override
	public void onFirebaseLoginUserError(FirebaseLoginError firebaseError) {
		Logger.debug(TAG, "Login user error: " + firebaseError.toString());
		// The toast text depends on connectivity, so a failure while offline gets a different
		// message from rejected credentials.
		if (isOnline()) {
			Toast.makeText(this, R.string.toast_sign_in_invalid, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, R.string.toast_sign_in_invalid_offline, Toast.LENGTH_LONG).show();
		}
		resetFirebaseLoginDialog();
	}

	private boolean isOnline() {
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			// No active network, a network that is neither connected nor connecting, or any
			// exception, such as a null ConnectivityManager, all count as offline.
			return (netInfo != null && netInfo.isConnectedOrConnecting());
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public FirebaseAuth getFirebaseAuth() {
		return _loyaltyService.getFirebaseManager().getFirebaseAuth();
	}

	@Override
	public void onDialogCancelled() {
		setResult(Activity.RESULT_CANCELED);
		overridePendingTransition(0, 0);
		finish();
	}
}
