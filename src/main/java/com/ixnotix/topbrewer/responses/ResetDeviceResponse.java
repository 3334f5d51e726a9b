/*
 * Empty reply to a reset command; only the inherited headers are parsed.
 */
package com.ixnotix.topbrewer.responses;

public class ResetDeviceResponse extends DeviceResponse {

	private static final long serialVersionUID = -5067513462857952627L;

	public ResetDeviceResponse() {
		super();
	}

}
