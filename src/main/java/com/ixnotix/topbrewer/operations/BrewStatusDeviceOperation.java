/*
 * Pairs a brew-status request with the broadcast action that will carry its response, and keeps
 * the inherited timeout.
 */
package com.ixnotix.topbrewer.operations;

import com.ixnotix.topbrewer.requests.BrewStatusDeviceRequest;

public class BrewStatusDeviceOperation extends DeviceOperation {
	
	public BrewStatusDeviceOperation() {
		_request = new BrewStatusDeviceRequest();
		_intentAction = "com.ixnotix.topbrewer.intent.action.RESPONSE_BREWING_STATUS";
	}
	
}
