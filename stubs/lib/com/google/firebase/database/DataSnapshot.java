/*
 * Stand-in for com.google.firebase.database.DataSnapshot (Firebase Realtime Database): a copy of
 * the data at one location of the in-memory tree. A node's value is a Map of its children's
 * values; a leaf's value is what was written there; no data is null.
 */
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

public class DataSnapshot {

	private final String mKey;
	private final Object mValue;

	DataSnapshot(String key, Object value) {
		mKey = key;
		mValue = value;
	}

	@Nullable
	public String getKey() {
		return mKey;
	}

	@Nullable
	public Object getValue() {
		return mValue;
	}

	public boolean exists() {
		return mValue != null;
	}

	@NonNull
	public DataSnapshot child(@NonNull String path) {
		Object value = mValue;
		String key = mKey;
		for (String segment : DatabaseReference.segments(path)) {
			value = value instanceof Map ? ((Map<?, ?>) value).get(segment) : null;
			key = segment;
		}
		return new DataSnapshot(key, value);
	}
}
