/*
 * Common base for device replies, mapped to an XML root element named response, with a headers
 * element that is left null when the reply has none.
 */
package com.ixnotix.topbrewer.responses;

import com.ixnotix.topbrewer.entities.Headers;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "response")
public abstract class DeviceResponse implements IDeviceResponse {

	private static final long serialVersionUID = 4347991440072623850L;

	/**
	 * Being optional lets every subclass parse replies that carry no headers.
	 */
	@Element(name = "headers", required = false)
	private Headers _headers;

	public DeviceResponse() {
	}

	public Headers getHeaders() {
		return _headers;
	}

	public void setHeaders(Headers headers) {
		_headers = headers;
	}

}
