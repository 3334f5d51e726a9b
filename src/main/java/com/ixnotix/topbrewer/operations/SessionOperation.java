/*
 * Wraps a session start or stop command in a SessionRequest, whose XML headers stay empty, and
 * names the response broadcast action.
 */
package com.ixnotix.topbrewer.operations;

import com.ixnotix.topbrewer.requests.SessionRequest;

public class SessionOperation extends DeviceOperation {
	
	public enum SessionCommand {
		SESSION_START,
		SESSION_STOP;
	};
	
	public SessionOperation(SessionCommand sessionCommand) {
		_request = new SessionRequest(sessionCommand);
		_intentAction = "com.ixnotix.topbrewer.intent.action.RESPONSE_SESSION";
	}
	
}
