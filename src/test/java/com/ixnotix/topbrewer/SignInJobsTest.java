/*
 * These tests open the sign-in screen from the discovery screen and play both the user in the
 * prompt and the result of the account picker. openSignIn signs out of Firebase, launches the app,
 * asks for sign-in and keeps the screen. pickInGoogle taps the prompt's button, checks that the
 * picker intent went out and delivers the chosen result back. read fetches a database value with a
 * single-value listener, then idles the main looper so the listener has run before the value is
 * checked.
 */
package com.ixnotix.topbrewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.ixnotix.topbrewer.database.DatabaseConstants;
import com.ixnotix.topbrewer.database.FirebaseManager;
import com.ixnotix.topbrewer.services.LoyaltyService_;
import com.ixnotix.topbrewer.stubs.AndroidHost;
import com.ixnotix.topbrewer.stubs.RadioShadow;
import com.ixnotix.topbrewer.stubs.RfcommShadow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/**
 * The sign-in screen as LoyaltyService.askForSignIn opens it from the discovery screen; the test
 * plays the user in the prompt and in Google's account picker.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RadioShadow.class, RfcommShadow.class})
public class SignInJobsTest {

	/** A Google sign-in failure other than the user cancelling: no network. */
	private static final int NETWORK_ERROR = 7;

	private AndroidHost host;
	private SignInActivity_ screen;

	@After
	public void leave() {
		host.leave();
	}

	@Before
	public void openSignIn() {
		// Firebase auth state is shared across tests, so every test starts signed out.
		FirebaseAuth.getInstance().signOut();
		host = new AndroidHost();
		host.launch();
		// The cast holds because launching opens the discovery screen.
		LoyaltyService_.getInstance_(host.current()).askForSignIn((DiscoveryActivity_) host.current());
		host.run(200);
		// After 200 ms the sign-in screen must be the current activity, or the cast fails.
		screen = (SignInActivity_) host.current();
	}

	@Test
	public void pickingAccountSignsInRecordsUserAndFinishesOk() {
		assertTrue(host.texts().toString(), host.texts().contains(screen.getString(R.string.sign_in_google)));
		// Going to the background and back must not stack a second prompt: exactly one fragment
		// remains.
		host.toBackground();
		host.toForeground();
		assertEquals(1, screen.getFragmentManager().getFragments().size());

		pickInGoogle(Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT,
				new GoogleSignInAccount("id-1", "ann.lee@mail.example", "Ann Lee")));
		// This gives the sign-in and the user record write time to finish before the checks.
		host.run(400);

		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(host.current() instanceof DiscoveryActivity_);
		FirebaseManager manager = LoyaltyService_.getInstance_(screen).getFirebaseManager();
		assertEquals("ann.lee@mail.example", manager.getLoginId());
		// Users are stored under the users path, keyed by their encoded e-mail.
		Map<?, ?> user = (Map<?, ?>) read(manager, DatabaseConstants.Users.PATH + "/"
				+ FirebaseManager.encodePath("ann.lee@mail.example"));
		// The stored uid must match the Firebase user's uid.
		assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), user.get("uid"));
		assertEquals("Ann Lee", user.get("name"));
	}

	@Test
	public void signingOutForgetsTheSignedInEmail() {
		pickInGoogle(Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT,
				new GoogleSignInAccount("id-3", "cy@mail.example", "Cy")));
		host.run(400);
		FirebaseManager manager = LoyaltyService_.getInstance_(screen).getFirebaseManager();
		assertTrue(manager.isLoggedIn());

		// Signing out through FirebaseAuth directly must also clear the manager's login state and
		// login id.
		FirebaseAuth.getInstance().signOut();
		host.run(100);
		assertFalse(manager.isLoggedIn());
		assertEquals(null, manager.getLoginId());
	}

	@Test
	public void errorsKeepPromptOpenAndCancelFinishesCanceled() {
		// The next Firebase sign-in fails with this exception, so the invalid-sign-in toast must
		// show and the prompt stays.
		FirebaseAuth.setNextSignInError(new Exception("token rejected"));
		pickInGoogle(Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT,
				new GoogleSignInAccount("id-2", "bo@mail.example", "Bo")));
		assertEquals(screen.getString(R.string.toast_sign_in_invalid), ShadowToast.getTextOfLatestToast());

		// With no active network the same kind of failure gives the offline toast instead, so the
		// message depends on connectivity.
		shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		FirebaseAuth.setNextSignInError(new Exception("no network"));
		pickInGoogle(Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT,
				new GoogleSignInAccount("id-2", "bo@mail.example", "Bo")));
		assertEquals(screen.getString(R.string.toast_sign_in_invalid_offline), ShadowToast.getTextOfLatestToast());

		// A picker result carrying an error status keeps the screen open and the button enabled,
		// so the user can try again.
		pickInGoogle(Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_STATUS_CODE, NETWORK_ERROR));
		assertFalse(screen.isFinishing());
		assertTrue(prompt().findViewById(R.id.google_sign_in_button).isEnabled());
		assertTrue(prompt().isShowing());

		// Cancelling finishes with RESULT_CANCELED, returns to discovery and leaves no Firebase
		// user.
		pickInGoogle(Activity.RESULT_CANCELED, null);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		assertTrue(host.current() instanceof DiscoveryActivity_);
		assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());
	}

	private Dialog prompt() {
		// The prompt is the dialog of the fragment tagged "SignInFragment". If that fragment is
		// missing, this throws.
		return ((android.app.DialogFragment) screen.getFragmentManager().findFragmentByTag("SignInFragment")).getDialog();
	}

	/** Taps the Google button in the prompt, then answers the account picker it opens. */
	private void pickInGoogle(int resultCode, Intent data) {
		prompt().findViewById(R.id.google_sign_in_button).performClick();
		host.run(100);
		// Earlier taps' intents stay in the list, so the last one is the picker this tap opened.
		Intent picker = host.outsideIntents().get(host.outsideIntents().size() - 1);
		assertEquals(GoogleSignIn.ACTION_SIGN_IN, picker.getAction());
		// comeBack hands the result code and data to the sign-in screen, as the picker returning
		// would.
		host.comeBack(resultCode, data);
		host.run(100);
	}

	private static Object read(FirebaseManager manager, String path) {
		// A one-element array lets the anonymous listener store the value into a final local.
		final Object[] value = new Object[1];
		manager.getFirebaseRef().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot snapshot) {
				value[0] = snapshot.getValue();
			}

			@Override
			public void onCancelled(DatabaseError error) {
			}
		});
		// Idling the main looper runs the pending listener callback. If it never fired,
		// assertNotNull fails and names the path.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNotNull(path, value[0]);
		return value[0];
	}
}
