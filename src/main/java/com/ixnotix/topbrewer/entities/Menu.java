/*
 * Holds the menu items read from "menu_items" and an optional "uid" identifier. It also offers the
 * items as a list of plain objects.
 */
package com.ixnotix.topbrewer.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

/**
 * The Class Menu.
 */
public class Menu implements Serializable {

	private static final long serialVersionUID = -1299086890063941874L;

	/** The menu items. */
	@ElementList(name = "menu_items") private List<MenuItem> _menuItems;
	@Element(name = "uid", required = false) private String _uniqueIdentifier;

	/**
	 * Builds a new list on each call, so callers can change it without touching this menu. The
	 * item list must be set first, since the loop iterates it directly.
	 */
	public List<Object> getMenuItemsAsObjects() {
		List<Object> tmpList = new ArrayList<Object>();
		for (MenuItem menuItem : _menuItems) {
			tmpList.add(menuItem);
		}
		return tmpList;
	}

	public void setMenuItems(List<MenuItem> menuItems) {
		_menuItems = menuItems;
	}

	public void setUniqueIdentifier(String uniqueIdentifier) {
		_uniqueIdentifier = uniqueIdentifier;
	}

	public String getUniqueIdentifier() {
		return _uniqueIdentifier;
	}
}
