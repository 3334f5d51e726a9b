/*
 * Stand-in for com.google.firebase.database.DatabaseReference (Firebase Realtime Database): a
 * location in the stand-in FirebaseDatabase's in-memory tree. setValue writes there; a listener
 * gets a DataSnapshot of it once, on the main thread.
 */
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference {

	private final FirebaseDatabase mDatabase;
	private final List<String> mPath;

	DatabaseReference(FirebaseDatabase database, List<String> path) {
		mDatabase = database;
		mPath = path;
	}

	@NonNull
	public DatabaseReference child(@NonNull String pathString) {
		List<String> path = new ArrayList<>(mPath);
		path.addAll(segments(pathString));
		return new DatabaseReference(mDatabase, path);
	}

	/**
	 * value: a String, Number, Boolean, a Map of such values (by child key), or null to remove.
	 */
	public void setValue(@Nullable Object value) {
		// Returns nothing; Firebase returns a Task<Void>.
		mDatabase.write(mPath, value);
	}

	public void addListenerForSingleValueEvent(@NonNull ValueEventListener listener) {
		mDatabase.tell(mPath, listener);
	}

	static List<String> segments(String pathString) {
		List<String> segments = new ArrayList<>();
		for (String segment : pathString.split("/")) {
			if (!segment.isEmpty()) {
				segments.add(segment);
			}
		}
		return segments;
	}
}
