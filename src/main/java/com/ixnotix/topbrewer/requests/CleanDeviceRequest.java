/*
 * Clean request: POST to path clean in the XML headers, SFWU command 199, empty data.
 */
package com.ixnotix.topbrewer.requests;

public class CleanDeviceRequest extends DeviceRequest {
	public CleanDeviceRequest() {
		setString("POST", HEADER_METHOD, _header);
		setString("clean", HEADER_PATH, _header);
	}

	@Override
	public short getSFWUCommand() {
		return 199;
	}
}
