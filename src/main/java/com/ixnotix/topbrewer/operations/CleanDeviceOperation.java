/*
 * Pairs a clean request with the broadcast action under which its response is delivered.
 */
package com.ixnotix.topbrewer.operations;

import com.ixnotix.topbrewer.requests.CleanDeviceRequest;

public class CleanDeviceOperation extends DeviceOperation {
	
	public CleanDeviceOperation() {
		_request = new CleanDeviceRequest();
		_intentAction = "com.ixnotix.topbrewer.intent.action.RESPONSE_CLEAN";
	}
	
}
