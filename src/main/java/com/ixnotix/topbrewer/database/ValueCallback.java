/*
 * This class turns a Firebase ValueEventListener into a typed callback. Each data change is passed
 * through the converter, and the result goes to onUpdate; cancellations are only logged.
 * setConverter must be called before the listener receives data, because onDataChange calls the
 * converter directly.
 */
package com.ixnotix.topbrewer.database;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.ixnotix.topbrewer.utils.Logger;

/**
 * Used for on data changed callbacks from database value references
 */
public abstract class ValueCallback<T> {

	/**
	 * This is a single listener instance created per callback, so getListener always returns the
	 * same object.
	 */
	private final ValueEventListener listener = new ValueEventListener() {
		@Override
		public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
			// The converter must return non-null, since onUpdate is declared @NonNull.
			@NonNull T result = converter.convert(dataSnapshot);
			onUpdate(result);
		}

		@Override
		public void onCancelled(@NonNull DatabaseError databaseError) {
			Logger.error("ValueCallback", "onCancelled(): databaseError=" + databaseError);
		}
	};

	interface Converter<TT> {
		@NonNull
		TT convert(DataSnapshot snapshot);
	}

	private Converter<T> converter;

	@NonNull
	ValueEventListener getListener() {
		return listener;
	}

	public void setConverter(Converter<T> converter) {
		this.converter = converter;
	}

	protected abstract void onUpdate(@NonNull T result);
}
