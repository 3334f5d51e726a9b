/*
 * Describes a drink order that is built up through setters and addIngredient and passed between
 * Android components as a Parcelable. writeToParcel and readFromParcel must keep the same field
 * order: id, cups, cup size, name, then the ingredient list. Price and payment type are not
 * written, so an order rebuilt from a parcel has price 0 and the default free vending payment
 * type.
 */
package com.ixnotix.topbrewer.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;

public class Order implements Parcelable {

	@Element(name = "id")
	private int _id;
	private double price;
	private int _cupSize;
	private int _cups;
	private String _name;
	private ArrayList<OrderIngredient> _orderIngredients;
	private OrderPaymentType _paymentType = OrderPaymentType.FREE_VENDING;

	/**
	 * Cup size and cups start at -1 rather than 0. The list is created here so that addIngredient
	 * and readTypedList always have a list to fill.
	 */
	public Order() {
		_cupSize = -1;
		_cups = -1;
		_name = "";
		_orderIngredients = new ArrayList<OrderIngredient>();
	}

	public void addIngredient(OrderIngredient ingredient) {
		_orderIngredients.add(ingredient);
	}

	public int getId() {
		return _id;
	}

	public void setId(int id) {
		this._id = id;
	}

	public int getCupSize() {
		return _cupSize;
	}

	public void setCupSize(int cupSize) {
		this._cupSize = cupSize;
	}

	public int getCups() {
		return _cups;
	}

	public void setCups(int cups) {
		this._cups = cups;
	}

	public void setName(String name) {
		this._name = name;
	}

	public String getName() {
		return _name;
	}

	/**
	 * Returns the order's own list, so a caller who changes it changes this order.
	 */
	public List<OrderIngredient> getIngredients() {
		return _orderIngredients;
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public Order createFromParcel(Parcel in) {
			return new Order(in);
		}

		public Order[] newArray(int size) {
			return new Order[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(_id);
		dest.writeInt(_cups);
		dest.writeInt(_cupSize);
		dest.writeString(_name);
		dest.writeTypedList(_orderIngredients);
	}

	private void readFromParcel(Parcel parcel) {
		_id = parcel.readInt();
		_cups = parcel.readInt();
		_cupSize = parcel.readInt();
		_name = parcel.readString();
		parcel.readTypedList(_orderIngredients, OrderIngredient.CREATOR);
	}

	public Order(Parcel parcel) {
		// Calling this() first creates the empty ingredient list, which readTypedList then fills
		// in place.
		this();
		readFromParcel(parcel);
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getPrice() {
		return price;
	}

	public OrderPaymentType getPaymentType() {
		return _paymentType;
	}
}
