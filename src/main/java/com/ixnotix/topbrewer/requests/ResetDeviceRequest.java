/*
 * Reset request: POST to path reset in the XML headers, SFWU command 192, empty data.
 */
package com.ixnotix.topbrewer.requests;

public class ResetDeviceRequest extends DeviceRequest {
	public ResetDeviceRequest() {
		setString("POST", HEADER_METHOD, _header);
		setString("reset", HEADER_PATH, _header);
	}

	@Override
	public short getSFWUCommand() {
		return 192;
	}
}
