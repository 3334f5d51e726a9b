/*
 * SFWU command 180 with one data byte, 0x01. The XML method and path stay empty.
 */
package com.ixnotix.topbrewer.requests;

public class InternetRouteDeviceRequest extends DeviceRequest {

	@Override
	public short getSFWUCommand() {
		return 180;
	}

	@Override
	public byte[] getSFWUData() {
		return new byte[]{0x01};
	}
}
