/*
 * Pairs a menu-list request with the broadcast action used to deliver its response.
 */
package com.ixnotix.topbrewer.operations;

import com.ixnotix.topbrewer.requests.MenuDeviceRequest;

public class MenuDeviceOperation extends DeviceOperation {
	
	public MenuDeviceOperation() {
		_request = new MenuDeviceRequest();
		_intentAction = "com.ixnotix.topbrewer.intent.action.RESPONSE_MENU";
	}
}
