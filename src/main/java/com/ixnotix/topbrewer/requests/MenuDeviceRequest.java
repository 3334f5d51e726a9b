/*
 * Menu-list request: GET to path menu in the XML headers, SFWU command 194, empty data.
 */
package com.ixnotix.topbrewer.requests;

public class MenuDeviceRequest extends DeviceRequest {

	public MenuDeviceRequest() {
		setString("GET", HEADER_METHOD, _header);
		setString("menu", HEADER_PATH, _header);
	}
	
	@Override
	public short getSFWUCommand() {
		return 194;
	}
}
