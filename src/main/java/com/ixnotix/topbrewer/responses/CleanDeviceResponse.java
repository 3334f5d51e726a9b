/*
 * Empty reply to a clean command; only the inherited headers are parsed.
 */
package com.ixnotix.topbrewer.responses;

public class CleanDeviceResponse extends DeviceResponse {

	private static final long serialVersionUID = 4149436200470255836L;

	public CleanDeviceResponse() {
		super();
	}

}
