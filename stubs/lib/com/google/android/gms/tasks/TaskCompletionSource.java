/*
 * Stand-in for com.google.android.gms.tasks.TaskCompletionSource (Play services tasks): the side
 * of a Task that completes it with a result or an exception.
 */
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public class TaskCompletionSource<TResult> {

	private final Task<TResult> mTask = new Task<>();

	@NonNull
	public Task<TResult> getTask() {
		return mTask;
	}

	public void setResult(TResult result) {
		mTask.complete(result, null);
	}

	public void setException(@NonNull Exception exception) {
		mTask.complete(null, exception);
	}
}
