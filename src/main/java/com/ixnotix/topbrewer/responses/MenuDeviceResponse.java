/*
 * Holds a menu read from the body element of a menu reply, optionally with a menu status from the
 * same body.
 */
package com.ixnotix.topbrewer.responses;

import com.ixnotix.topbrewer.entities.Menu;
import com.ixnotix.topbrewer.entities.MenuStatus;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Path;

public class MenuDeviceResponse extends DeviceResponse {

	private static final long serialVersionUID = 8026592883241089057L;

	@Element(name = "menu")
	@Path("body")
	private Menu _menu;

	/**
	 * Optional, so a reply without menu_status still parses and getMenuStatus returns null, while
	 * a missing menu element fails the read.
	 */
	@Element(name = "menu_status", required = false)
	@Path("body")
	private MenuStatus _menuStatus;

	public MenuDeviceResponse() {
		super();
	}

	public Menu getMenu() {
		return _menu;
	}

	public void setMenu(Menu menu) {
		_menu = menu;
	}

	public MenuStatus getMenuStatus() {
		return _menuStatus;
	}

	public void setMenuStatus(MenuStatus menuStatus) {
		_menuStatus = menuStatus;
	}

}
