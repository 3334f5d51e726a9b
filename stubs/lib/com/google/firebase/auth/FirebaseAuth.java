/*
 * Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Authentication): the app's one
 * sign-in state. signInWithCredential reads the user from the credential's ID token (see the
 * stand-in GoogleSignInAccount) and completes on the main thread, as the real service answers
 * later; auth state listeners hear of each sign-in and sign-out on the main thread.
 *
 * A test makes the next sign-in fail with setNextSignInError (only tests call it).
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FirebaseAuth {

	public interface AuthStateListener {
		void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth);
	}

	private static FirebaseAuth sInstance;
	private static Exception sNextSignInError;

	private final List<AuthStateListener> mListeners = new ArrayList<>();
	private FirebaseUser mCurrentUser;

	private FirebaseAuth() {
	}

	@NonNull
	public static synchronized FirebaseAuth getInstance() {
		if (sInstance == null) {
			sInstance = new FirebaseAuth();
		}
		return sInstance;
	}

	/** Test only: the next signInWithCredential fails with this exception. */
	public static synchronized void setNextSignInError(Exception error) {
		sNextSignInError = error;
	}

	@Nullable
	public synchronized FirebaseUser getCurrentUser() {
		return mCurrentUser;
	}

	/**
	 * A new listener is not called at once, unlike Firebase, which calls it with the current state
	 * on registering.
	 */
	public synchronized void addAuthStateListener(@NonNull AuthStateListener listener) {
		mListeners.add(listener);
	}

	public synchronized void removeAuthStateListener(@NonNull AuthStateListener listener) {
		mListeners.remove(listener);
	}

	@NonNull
	public Task<AuthResult> signInWithCredential(@NonNull final AuthCredential credential) {
		final TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
		final Exception error;
		synchronized (FirebaseAuth.class) {
			error = sNextSignInError;
			sNextSignInError = null;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (error != null) {
					source.setException(error);
					return;
				}
				final FirebaseUser user;
				try {
					user = userFrom(credential);
				} catch (JSONException | IllegalArgumentException e) {
					source.setException(e);
					return;
				}
				setCurrentUser(user);
				source.setResult(new AuthResult() {
					@Override
					public FirebaseUser getUser() {
						return user;
					}
				});
			}
		});
		return source.getTask();
	}

	public void signOut() {
		setCurrentUser(null);
	}

	/**
	 * Unlike Firebase, whose servers verify the token, this only Base64-decodes it as JSON; the
	 * uid is a name-based UUID of provider and sub.
	 */
	private static FirebaseUser userFrom(AuthCredential credential) throws JSONException {
		JSONObject claims = new JSONObject(new String(Base64.decode(credential.mIdToken, Base64.URL_SAFE)));
		String sub = claims.getString("sub");
		String uid = UUID.nameUUIDFromBytes((credential.getProvider() + ":" + sub).getBytes()).toString().replace("-", "");
		return new FirebaseUser(uid, claims.optString("email", null), claims.optString("name", null));
	}

	private void setCurrentUser(FirebaseUser user) {
		final List<AuthStateListener> listeners;
		synchronized (this) {
			mCurrentUser = user;
			listeners = new ArrayList<>(mListeners);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (AuthStateListener listener : listeners) {
					listener.onAuthStateChanged(FirebaseAuth.this);
				}
			}
		});
	}
}
