/*
 * Shows a login dialog that signs in with Google. The button starts the Google sign-in screen from
 * the host activity. onActivityResult turns the returned account's ID token into a Firebase
 * credential, and signIn passes it to FirebaseAuth and reports to the TokenAuthHandler. The
 * setters return this so they chain. setRef and setHandler must be set before the button is used,
 * because the result paths call mRef and mHandler directly.
 */
package com.ixnotix.topbrewer.auth.core;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.ixnotix.topbrewer.R;
import com.ixnotix.topbrewer.auth.google.GoogleActions;

import java.util.EnumSet;
import java.util.Set;

/**
 * The login prompt: a button per enabled provider. A provider's credential signs in to the
 * FirebaseAuth set with setRef, and the outcome goes to the TokenAuthHandler. Cancelling the prompt,
 * or the provider's own sign-in, tells the activity's DialogCallback.
 * <p>
 * The provider's sign-in screen answers the activity, which hands the result on through
 * FirebaseLoginBaseDelegate.onActivityResult.
 */
public class FirebaseLoginDialog extends DialogFragment {

	/**
	 * EnumSet ignores a provider enabled twice, and onCreateView is its only reader.
	 */
	private final Set<AuthProviderType> mEnabledProviders = EnumSet.noneOf(AuthProviderType.class);
	private FirebaseAuth mRef;
	private TokenAuthHandler mHandler;
	private View mGoogleButton;

	public FirebaseLoginDialog setEnabledProvider(AuthProviderType provider) {
		mEnabledProviders.add(provider);
		return this;
	}

	public FirebaseLoginDialog setRef(FirebaseAuth ref) {
		mRef = ref;
		return this;
	}

	public FirebaseLoginDialog setHandler(TokenAuthHandler handler) {
		mHandler = handler;
		return this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_firebase_login, container, false);
		mGoogleButton = view.findViewById(R.id.google_sign_in_button);
		// GONE rather than INVISIBLE, so a disabled provider's button takes no room.
		mGoogleButton.setVisibility(mEnabledProviders.contains(AuthProviderType.GOOGLE) ? View.VISIBLE : View.GONE);
		mGoogleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startGoogleSignIn();
			}
		});
		return view;
	}

	/**
	 * The buttons stay disabled until the sign-in ends in an error (reset) or closes the prompt.
	 */
	private void startGoogleSignIn() {
		mGoogleButton.setEnabled(false);
		// requestIdToken puts an ID token in the returned account, which getCredential needs;
		// requestEmail asks for the email address as well.
		GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken(getString(R.string.default_web_client_id))
				.requestEmail()
				.build();
		Intent signInIntent = GoogleSignIn.getClient(getActivity(), options).getSignInIntent();
		getActivity().startActivityForResult(signInIntent, GoogleActions.SIGN_IN);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes are ignored, so the host can forward every result here.
		if (requestCode != GoogleActions.SIGN_IN) {
			return;
		}
		Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
		if (task.isSuccessful()) {
			// getCredential receives the ID token and a null access token.
			signIn(new FirebaseOAuthToken(GoogleAuthProvider.getCredential(task.getResult().getIdToken(), null)));
		} else if (((ApiException) task.getException()).getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
			// A Google sign-in the user cancelled closes the whole prompt instead of enabling the
			// button again.
			getDialog().cancel();
		} else {
			mHandler.onProviderError(new FirebaseLoginError(FirebaseResponse.MISC_PROVIDER_ERROR, task.getException().getMessage()));
		}
	}

	/**
	 * Only COMPLEX tokens reach here: every provider signs in with a credential.
	 */
	private void signIn(FirebaseOAuthToken token) {
		mRef.signInWithCredential(token.credential).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
			@Override
			public void onComplete(@NonNull Task<AuthResult> task) {
				if (task.isSuccessful()) {
					mHandler.onSuccess(task.getResult().getUser());
					// Calls dismiss rather than cancel, so a success never reaches onCancel or the
					// DialogCallback.
					dismiss();
				} else {
					// Every Firebase failure is reported as WRONG_CREDENTIALS whatever its cause,
					// and the dialog stays open.
					mHandler.onUserError(new FirebaseLoginError(FirebaseResponse.WRONG_CREDENTIALS, task.getException().getMessage()));
				}
			}
		});
	}

	/**
	 * Enables the buttons again for another try.
	 */
	public void reset() {
		mGoogleButton.setEnabled(true);
	}

	public void logout() {
		// Signs out of FirebaseAuth only; nothing here signs out of the GoogleSignIn client.
		mRef.signOut();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// instanceof is false for null, so a dialog no longer attached to an activity skips the
		// callback.
		if (getActivity() instanceof DialogCallback) {
			((DialogCallback) getActivity()).onDialogCancelled();
		}
	}
}
