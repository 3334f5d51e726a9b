/*
 * Stand-in for com.google.android.gms.tasks.Task (Play services tasks): the result of an
 * asynchronous call. It completes once, through its TaskCompletionSource, with a result or an
 * exception; complete listeners are called on the main thread, also when added after completion.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {

	private final List<OnCompleteListener<TResult>> mListeners = new ArrayList<>();
	private boolean mComplete;
	private TResult mResult;
	private Exception mException;

	Task() {
	}

	public synchronized boolean isSuccessful() {
		return mComplete && mException == null;
	}

	/**
	 * Throws IllegalStateException when the task has not completed successfully.
	 */
	public synchronized TResult getResult() {
		// A failed task also throws IllegalStateException here, while Play services tasks throw
		// RuntimeExecutionException for a failed task.
		if (!isSuccessful()) {
			throw new IllegalStateException("Task has no result", mException);
		}
		return mResult;
	}

	public synchronized Exception getException() {
		return mException;
	}

	@NonNull
	public Task<TResult> addOnCompleteListener(@NonNull OnCompleteListener<TResult> listener) {
		synchronized (this) {
			if (!mComplete) {
				mListeners.add(listener);
				return this;
			}
		}
		deliver(listener);
		return this;
	}

	void complete(TResult result, Exception exception) {
		List<OnCompleteListener<TResult>> listeners;
		synchronized (this) {
			// A second completion overwrites the first here, while real tasks throw
			// IllegalStateException when completed twice.
			mComplete = true;
			mResult = result;
			mException = exception;
			listeners = new ArrayList<>(mListeners);
			mListeners.clear();
		}
		for (OnCompleteListener<TResult> listener : listeners) {
			deliver(listener);
		}
	}

	private void deliver(final OnCompleteListener<TResult> listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(Task.this);
			}
		});
	}
}
