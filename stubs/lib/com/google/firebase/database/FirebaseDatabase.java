/*
 * Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database): one
 * in-memory JSON-like tree per process, read and written through DatabaseReferences. Nothing is
 * persisted or synced; value listeners are told of writes at, above or below their location.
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
	private final List<Registration> mListeners = new ArrayList<>();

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
		return new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), copy(value));
	}

	/**
	 * A null value (or an empty map) removes the location, and parents left empty with it.
	 */
	@SuppressWarnings("unchecked")
	void write(List<String> path, Object value) {
		List<Registration> told = new ArrayList<>();
		synchronized (this) {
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
			for (Registration registration : mListeners) {
				if (startsWith(registration.path, path) || startsWith(path, registration.path)) {
					told.add(registration);
				}
			}
		}
		for (Registration registration : told) {
			tell(registration.path, registration.listener);
		}
	}

	synchronized void addListener(List<String> path, ValueEventListener listener) {
		mListeners.add(new Registration(path, listener));
	}

	synchronized void removeListener(ValueEventListener listener) {
		for (int i = mListeners.size() - 1; i >= 0; i--) {
			if (mListeners.get(i).listener == listener) {
				mListeners.remove(i);
			}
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

	private static boolean startsWith(List<String> path, List<String> prefix) {
		return path.size() >= prefix.size() && path.subList(0, prefix.size()).equals(prefix);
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

	private static final class Registration {
		final List<String> path;
		final ValueEventListener listener;

		Registration(List<String> path, ValueEventListener listener) {
			this.path = path;
			this.listener = listener;
		}
	}
}
