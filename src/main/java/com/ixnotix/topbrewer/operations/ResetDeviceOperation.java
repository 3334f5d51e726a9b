/*
 * Pairs a reset request with the broadcast action used to deliver its response.
 */
package com.ixnotix.topbrewer.operations;

import com.ixnotix.topbrewer.requests.ResetDeviceRequest;

public class ResetDeviceOperation extends DeviceOperation {
	
	public ResetDeviceOperation() {
		_request = new ResetDeviceRequest();
		_intentAction = "com.ixnotix.topbrewer.intent.action.RESPONSE_RESET";
	}
}
