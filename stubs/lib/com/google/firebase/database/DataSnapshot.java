/*
 * Stand-in for com.google.firebase.database.DataSnapshot (Firebase Realtime Database): a copy of
 * the data at one location of the in-memory tree. A node's value is a Map of its children's
 * values; a leaf's value is what was written there; no data is null.
 */
package com.google.firebase.database;

import androidx.annotation.Nullable;

public class DataSnapshot {

	private final Object mValue;

	DataSnapshot(Object value) {
		mValue = value;
	}

	@Nullable
	public Object getValue() {
		return mValue;
	}
}
