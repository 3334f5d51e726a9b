/*
 * Menu-details request: GET to path menu/<id> in the XML headers, plus SFWU command 195 whose
 * single data byte comes from the menu id.
 */
package com.ixnotix.topbrewer.requests;

import java.nio.ByteBuffer;
import java.util.Locale;

public class MenuDetailsDeviceRequest extends DeviceRequest {
	private int _menuId;
	
	public MenuDetailsDeviceRequest(int menuId) {
		String path = String.format(Locale.ENGLISH, "menu/%s", menuId);
		_menuId = menuId;
		
		setString("GET", HEADER_METHOD, _header);
		setString(path, HEADER_PATH, _header);
	}
	
	public int getMenuId() {
		return _menuId;
	}

	@Override
	public byte[] getSFWUData() {
		byte[] data = new byte[1];		
		// Takes the low byte of the big-endian int, so ids above 255 wrap; for example, 300 is
		// sent as 44.
		data[0] = ByteBuffer.allocate(4).putInt(_menuId).array()[3];
		
		return data;
	}

	@Override
	public short getSFWUCommand() {
		return 195;
	}
}
