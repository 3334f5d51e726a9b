/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn (Google sign-in): makes the
 * client and reads the account picker's result.
 *
 * The picker is not rebuilt. The app starts the client's sign-in intent (action ACTION_SIGN_IN)
 * for a result, and the test host plays the user by delivering that result:
 * - an account picked: RESULT_OK with an intent whose extra EXTRA_ACCOUNT is a GoogleSignInAccount;
 * - cancelled: RESULT_CANCELED and no data;
 * - a sign-in failure: an intent whose extra EXTRA_STATUS_CODE is a GoogleSignInStatusCodes code.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class GoogleSignIn {

	public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";
	public static final String EXTRA_ACCOUNT = "com.google.android.gms.auth.api.signin.ACCOUNT";
	public static final String EXTRA_STATUS_CODE = "com.google.android.gms.auth.api.signin.STATUS_CODE";

	private GoogleSignIn() {
	}

	@NonNull
	public static GoogleSignInClient getClient(@NonNull Activity activity, @NonNull GoogleSignInOptions options) {
		// The activity and options are ignored here, while the real client opens a picker shaped
		// by what the options request.
		return new GoogleSignInClient();
	}

	/**
	 * The returned task is already complete: with the picked account, or with an ApiException
	 * carrying the picker's status code (SIGN_IN_CANCELLED when it gave none).
	 */
	@NonNull
	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(@Nullable Intent data) {
		TaskCompletionSource<GoogleSignInAccount> source = new TaskCompletionSource<>();
		GoogleSignInAccount account = data == null ? null : (GoogleSignInAccount) data.getSerializableExtra(EXTRA_ACCOUNT);
		if (account != null) {
			source.setResult(account);
		} else {
			int statusCode = data == null ? GoogleSignInStatusCodes.SIGN_IN_CANCELLED
					: data.getIntExtra(EXTRA_STATUS_CODE, GoogleSignInStatusCodes.SIGN_IN_CANCELLED);
			source.setException(new ApiException(statusCode));
		}
		return source.getTask();
	}
}
