/*
 * Holds one ingredient choice of an order: an ingredient id, a variant id and a float value. These
 * three are written to a Parcel so that an Order can carry its ingredient list with writeTypedList
 * and rebuild it through CREATOR.
 */
package com.ixnotix.topbrewer.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class OrderIngredient implements Parcelable {

	private int _ingredientId;
	private int _variantId;
	private float _value;

	public OrderIngredient() {
	}

	public int getIngredientId() {
		return _ingredientId;
	}

	public void setIngredientId(int ingredientId) {
		this._ingredientId = ingredientId;
	}

	public int getVariantId() {
		return _variantId;
	}

	public void setVariantId(int variantId) {
		this._variantId = variantId;
	}

	public float getValue() {
		return _value;
	}

	public void setValue(float value) {
		this._value = value;
	}

	public static final Parcelable.Creator<OrderIngredient> CREATOR = new Parcelable.Creator<OrderIngredient>() {
		public OrderIngredient createFromParcel(Parcel in) {
			return new OrderIngredient(in);
		}

		public OrderIngredient[] newArray(int size) {
			return new OrderIngredient[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// readFromParcel must read in this same order, two ints then a float. A mismatch would
		// shift every later value in the parcel, including those of the ingredients that follow.
		dest.writeInt(_ingredientId);
		dest.writeInt(_variantId);
		dest.writeFloat(_value);
	}

	public OrderIngredient(Parcel parcel) {
		readFromParcel(parcel);
	}

	private void readFromParcel(Parcel parcel) {
		_ingredientId = parcel.readInt();
		_variantId = parcel.readInt();
		_value = parcel.readFloat();
	}
}
