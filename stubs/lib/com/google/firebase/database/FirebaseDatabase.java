/*
 * Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database): one
 * in-memory JSON-like tree per process, read and written through DatabaseReferences. Nothing is
 * persisted or synced.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {

	private static FirebaseDatabase sInstance;

	private final Map<String, Object> mRoot = new LinkedHashMap<>();

	private FirebaseDatabase() {
	}

	@NonNull
	public static synchronized FirebaseDatabase getInstance() {
		if (sInstance == null) {
			sInstance = new FirebaseDatabase();
		}
		return sInstance;
	}

	/** The tree lives in memory only, so there is nothing to persist. */
	public void setPersistenceEnabled(boolean enabled) {
	}

	@NonNull
	public DatabaseReference getReference() {
		return new DatabaseReference(this, new ArrayList<String>());
	}

	synchronized DataSnapshot read(List<String> path) {
		Object value = mRoot;
		for (String segment : path) {
			value = value instanceof Map ? ((Map<?, ?>) value).get(segment) : null;
		}
		// Values come back as written (an Integer stays an Integer), where Firebase gives whole
		// numbers back as Long.
		return new DataSnapshot(copy(value));
	}

	/**
	 * A null value (or an empty map) removes the location, and parents left empty with it.
	 */
	@SuppressWarnings("unchecked")
	synchronized void write(List<String> path, Object value) {
		List<Map<String, Object>> parents = new ArrayList<>();
		Map<String, Object> node = mRoot;
		for (int i = 0; i < path.size() - 1; i++) {
			parents.add(node);
			Object next = node.get(path.get(i));
			if (!(next instanceof Map)) {
				next = new LinkedHashMap<String, Object>();
				node.put(path.get(i), next);
			}
			node = (Map<String, Object>) next;
		}
		Object stored = copy(value);
		if (path.isEmpty()) {
			mRoot.clear();
			if (stored instanceof Map) {
				mRoot.putAll((Map<String, Object>) stored);
			}
		} else if (stored == null) {
			node.remove(path.get(path.size() - 1));
			for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
				parents.get(i).remove(path.get(i));
				node = parents.get(i);
			}
		} else {
			node.put(path.get(path.size() - 1), stored);
		}
	}

	/** Posts the data at path to the listener on the main thread. */
	void tell(final List<String> path, final ValueEventListener listener) {
		final DataSnapshot snapshot = read(path);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onDataChange(snapshot);
			}
		});
	}

	/** Deep copy of maps, leaving out null and empty children; other values as they are. */
	private static Object copy(Object value) {
		if (!(value instanceof Map)) {
			return value;
		}
		Map<String, Object> copy = new LinkedHashMap<>();
		for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
			Object child = copy(entry.getValue());
			if (child != null) {
				copy.put(String.valueOf(entry.getKey()), child);
			}
		}
		return copy.isEmpty() ? null : copy;
	}
}
