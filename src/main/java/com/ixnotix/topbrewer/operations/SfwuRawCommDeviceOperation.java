/*
 * Wraps caller-supplied raw SFWU bytes in a request that reads its command and payload from those
 * bytes, and names the response action.
 */
package com.ixnotix.topbrewer.operations;

import com.ixnotix.topbrewer.requests.SfwuRawCommDeviceRequest;

public class SfwuRawCommDeviceOperation extends DeviceOperation {
			
	public SfwuRawCommDeviceOperation(byte[] rawCommand) {
		_request = new SfwuRawCommDeviceRequest(rawCommand);
		_intentAction = "com.ixnotix.topbrewer.intent.action.RESPONSE_RAW_SFWU";
	}
}
