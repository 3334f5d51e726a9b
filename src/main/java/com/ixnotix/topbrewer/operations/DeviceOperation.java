/*
 * Base for device operations. Each subclass constructor sets the request and the broadcast action
 * name. A caller reads the request and the timeout, stores the device reply with
 * setDeviceResponse, and then builds an intent that carries that reply as the DEVICE_RESPONSE
 * extra. The stored reply must have the type that getBroadcastIntent expects for the current
 * protocol.
 */
package com.ixnotix.topbrewer.operations;

import android.content.Intent;

import com.ixnotix.topbrewer.CustomApplication;
import com.ixnotix.topbrewer.requests.IDeviceRequest;

public abstract class DeviceOperation implements IDeviceOperation {
	
	protected IDeviceRequest _request;
	protected Object _response;
	/**
	 * No subclass shown here changes this value.
	 */
	protected long _timeout = 2000L;
	
	protected String _intentAction;
	
	@Override
	public IDeviceRequest getDeviceRequest() {
		return _request;
	}

	@Override
	public void setDeviceResponse(Object response) {
		_response = response;
	}

	@Override
	public long getTimeout() {
		return _timeout;
	}

	@Override
	public Intent getBroadcastIntent() {
		Intent intent = new Intent(_intentAction);
		// Under the SFWU protocol the reply is cast to byte[]; otherwise it is cast to String. A
		// reply of the other type throws ClassCastException.
		if(CustomApplication.getProtocolType() == CustomApplication.ProtocolType.SFWU_PROTOCOL){
			intent.putExtra("DEVICE_RESPONSE", (byte[])_response);			
		}
		else{
			intent.putExtra("DEVICE_RESPONSE", (String)_response);			
		}

		return intent;
	}

	@Override
	public String getDebugString() {
		return new StringBuffer(getClass().getSimpleName())
			.append('{')
			.append("req=")
			.append(_request != null ? _request.getClass().getSimpleName() : null)
			.append(", res=")
			.append(_response != null ? _response.getClass().getSimpleName() : null)
			.append(", action=")
			.append(_intentAction != null ? _intentAction.replace("com.ixnotix.topbrewer", "") : null)
			.append('}')
		.toString();
	}
	
}
