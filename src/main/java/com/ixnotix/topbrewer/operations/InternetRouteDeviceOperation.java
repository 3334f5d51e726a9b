/*
 * Pairs an internet-route request (SFWU command 180 with data byte 0x01) with the broadcast action
 * for its response.
 */
package com.ixnotix.topbrewer.operations;

import com.ixnotix.topbrewer.requests.InternetRouteDeviceRequest;

public class InternetRouteDeviceOperation extends DeviceOperation {
			
	public InternetRouteDeviceOperation() {
		_request = new InternetRouteDeviceRequest();
		_intentAction = "com.ixnotix.topbrewer.intent.action.RESPONSE_CMD_ROUTABLE";
	}
}
