/*
 * Temperatures request: GET to path temperatures in the XML headers, SFWU command 198, empty data.
 */
package com.ixnotix.topbrewer.requests;

public class TemperaturesDeviceRequest extends DeviceRequest {

	public TemperaturesDeviceRequest() {
		setString("GET", HEADER_METHOD, _header);
		setString("temperatures", HEADER_PATH, _header);
	}
	
	@Override
	public short getSFWUCommand() {
		return 198;
	}
}
