/*
 * Stand-in for com.google.firebase.database.DatabaseError (Firebase Realtime Database): why a
 * listener was cancelled. The in-memory stand-in database cancels none.
 */
package com.google.firebase.database;

public class DatabaseError {

	private final String mMessage;

	DatabaseError(String message) {
		mMessage = message;
	}

	public String getMessage() {
		return mMessage;
	}

	@Override
	public String toString() {
		return "DatabaseError: " + mMessage;
	}
}
