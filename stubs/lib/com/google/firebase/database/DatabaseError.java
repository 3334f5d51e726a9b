/*
 * Stand-in for com.google.firebase.database.DatabaseError (Firebase Realtime Database): why a
 * listener was cancelled. The in-memory stand-in database cancels none.
 */
package com.google.firebase.database;

public class DatabaseError {

	private DatabaseError() {
	}
}
