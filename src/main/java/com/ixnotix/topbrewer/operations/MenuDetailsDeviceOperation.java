/*
 * Wraps a menu-details request for the given menu id and names the broadcast action for its
 * response.
 */
package com.ixnotix.topbrewer.operations;

import com.ixnotix.topbrewer.requests.MenuDetailsDeviceRequest;

public class MenuDetailsDeviceOperation extends DeviceOperation {
	
	public MenuDetailsDeviceOperation(int menuId) {
		_request = new MenuDetailsDeviceRequest(menuId);
		_intentAction = "com.ixnotix.topbrewer.intent.action.RESPONSE_MENU_DETAILS";
	}			
}
