/*
 * Pairs a temperatures request with the broadcast action under which its response is delivered.
 */
package com.ixnotix.topbrewer.operations;

import com.ixnotix.topbrewer.requests.TemperaturesDeviceRequest;

public class TemperaturesDeviceOperation extends DeviceOperation {
	
	public TemperaturesDeviceOperation() {
		_request = new TemperaturesDeviceRequest();
		_intentAction = "com.ixnotix.topbrewer.intent.action.RESPONSE_TEMPERATURES";
	}			
}
