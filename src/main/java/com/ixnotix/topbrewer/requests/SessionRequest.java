/*
 * Carries a session start or stop command. The XML headers stay empty, and the SFWU command and
 * data keep the defaults 0 and empty.
 */
package com.ixnotix.topbrewer.requests;

import com.ixnotix.topbrewer.operations.SessionOperation;

public class SessionRequest extends DeviceRequest {
	
	private SessionOperation.SessionCommand cmd;

	public SessionRequest(SessionOperation.SessionCommand cmd) {
		this.cmd = cmd;
	}

	public SessionOperation.SessionCommand getCmd() {
		return cmd;
	}
	
}
