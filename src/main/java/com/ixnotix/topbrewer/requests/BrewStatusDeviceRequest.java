/*
 * Brew-status request: GET to path brew_status in the XML headers, SFWU command 197, empty data.
 */
package com.ixnotix.topbrewer.requests;

public class BrewStatusDeviceRequest extends DeviceRequest {
	public BrewStatusDeviceRequest() {
		setString("GET", HEADER_METHOD, _header);
		setString("brew_status", HEADER_PATH, _header);
	}
	
	@Override
	public short getSFWUCommand() {
		return 197;
	}
}
