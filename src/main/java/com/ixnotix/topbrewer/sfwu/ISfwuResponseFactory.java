/*
 * Contract for building a device response from an action string and received bytes.
 */
package com.ixnotix.topbrewer.sfwu;

import com.ixnotix.topbrewer.responses.IDeviceResponse;

public interface ISfwuResponseFactory {
	IDeviceResponse makeResponse(String action, byte[] buffer);

}
