/*
 * Holds a single required menu status read from the body element of the reply. The XML action
 * table in DeviceResponseFactory does not map any action to this class.
 */
package com.ixnotix.topbrewer.responses;

import com.ixnotix.topbrewer.entities.MenuStatus;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Path;

public class MenuStatusDeviceResponse extends DeviceResponse {

	private static final long serialVersionUID = -6587625744984683022L;

	@Element(name = "menu_status")
	@Path("body")
	private MenuStatus _menuStatus;

	public MenuStatusDeviceResponse() {
		super();
	}

	public MenuStatus getMenuStatus() {
		return _menuStatus;
	}

	public void setMenuStatus(MenuStatus menuStatus) {
		this._menuStatus = menuStatus;
	}

}
