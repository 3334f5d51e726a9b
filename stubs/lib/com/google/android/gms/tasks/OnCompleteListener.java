/*
 * Stand-in for com.google.android.gms.tasks.OnCompleteListener (Play services tasks): told on the
 * main thread when a Task completes, successfully or not.
 */
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public interface OnCompleteListener<TResult> {
	void onComplete(@NonNull Task<TResult> task);
}
