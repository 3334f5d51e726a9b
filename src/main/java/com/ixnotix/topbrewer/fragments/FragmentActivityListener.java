/*
 * Lists the callbacks a host activity offers its fragments: checks on drink availability and on
 * ordering, starting orders and other screens, setting drink names and image, switching tabs, and
 * asking for help.
 */
package com.ixnotix.topbrewer.fragments;

import android.content.Intent;

import com.ixnotix.topbrewer.entities.MenuItem;
import com.ixnotix.topbrewer.entities.Order;

public interface FragmentActivityListener {
	boolean isDrinkAvailable(MenuItem item);

	void startCustomizeActivity(Intent intent);

	void setDrinkName(String name);

	void setCustomDrinkName(String name);
	
	void setDrinkImageName(String imageName);

	void startOrder(Order order);

	void startSettingsActivity();

	void changeActionBarTab(int index);

	void startLogActivity();

	boolean canOrderDrink();

	void requestHelp();
}
