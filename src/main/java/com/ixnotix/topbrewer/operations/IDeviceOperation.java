/*
 * Contract for a device operation: the request to send, a slot for the reply, a timeout, and the
 * broadcast intent built from the reply.
 */
package com.ixnotix.topbrewer.operations;

import android.content.Intent;

import com.ixnotix.topbrewer.requests.IDeviceRequest;

public interface IDeviceOperation {
	public IDeviceRequest getDeviceRequest();
	public void setDeviceResponse(Object response);
	public long getTimeout();
	public Intent getBroadcastIntent();
	public String getDebugString();
}
