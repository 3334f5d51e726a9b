/*
 * Turns a broadcast intent into a typed device reply. newInstance first returns any reply already
 * stored in the intent as a serialized object. Otherwise it picks the decoder from the
 * application's protocol type: raw bytes go to SfwuResponseFactory, and an XML string is parsed by
 * a shared Simple XML Persister into the class chosen by the intent action. Parse failures and
 * unmatched actions both give null, so callers must check the result.
 */
package com.ixnotix.topbrewer.responses;

import android.content.Intent;

import com.ixnotix.topbrewer.CustomApplication;
import com.ixnotix.topbrewer.sfwu.SfwuResponseFactory;
import com.ixnotix.topbrewer.utils.Logger;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class DeviceResponseFactory {

	/**
	 * Created on the first XML parse and reused by every later call.
	 */
	private static Serializer SERIALIZER;
	
	private static final String TAG = "DeviceResponseFactory";

	public static IDeviceResponse newInstance(Intent intent) {

		final String intentAction = intent.getAction();
		final IDeviceResponse response = (IDeviceResponse) intent
				.getSerializableExtra("INTENT_EXTRA_IDEVICE_RESPONSE");
		// A ready-made reply skips all decoding, so the DEVICE_RESPONSE extra is ignored in that
		// case.
		if (response != null) {
			return response;
		}
		IDeviceResponse deviceResponse;
		if (CustomApplication.getProtocolType() == CustomApplication.ProtocolType.SFWU_PROTOCOL) {
			byte[] responseBytes = intent.getByteArrayExtra("DEVICE_RESPONSE");
			SfwuResponseFactory sfwuResponseFactory = new SfwuResponseFactory();
			deviceResponse = sfwuResponseFactory.makeResponse(intentAction, responseBytes);
		} else {
			String xmlResponse = intent.getStringExtra("DEVICE_RESPONSE");
			deviceResponse = getXmlResponse(intentAction, xmlResponse);
		}
		return deviceResponse;
	}

	/**
	 * Maps each of seven action strings to its response class; any other action leaves the result
	 * null without an error. A null action throws inside the try, so it too is logged and gives
	 * null.
	 */
	private static IDeviceResponse getXmlResponse(String intentAction, String deviceResponse) {
		IDeviceResponse response = null;
		if (SERIALIZER == null) {
			SERIALIZER = new Persister();
		}
		try {
			if (intentAction.equals("com.ixnotix.topbrewer.intent.action.RESPONSE_RESET")) {
				response = SERIALIZER.read(ResetDeviceResponse.class, deviceResponse);
			} else if (intentAction.equals("com.ixnotix.topbrewer.intent.action.RESPONSE_TEMPERATURES")) {
				response = SERIALIZER.read(TemperaturesDeviceResponse.class, deviceResponse);
			} else if (intentAction.equals("com.ixnotix.topbrewer.intent.action.RESPONSE_CLEAN")) {
				response = SERIALIZER.read(CleanDeviceResponse.class, deviceResponse);
			} else if (intentAction.equals("com.ixnotix.topbrewer.intent.action.RESPONSE_MENU")) {
				response = SERIALIZER.read(MenuDeviceResponse.class, deviceResponse);
			} else if (intentAction.equals("com.ixnotix.topbrewer.intent.action.RESPONSE_MENU_DETAILS")) {
				response = SERIALIZER.read(MenuDetailsDeviceResponse.class, deviceResponse);
			} else if (intentAction.equals("com.ixnotix.topbrewer.intent.action.RESPONSE_ORDER")) {
				response = SERIALIZER.read(OrderDeviceResponse.class, deviceResponse);
			} else if (intentAction.equals("com.ixnotix.topbrewer.intent.action.RESPONSE_BREWING_STATUS")) {
				response = SERIALIZER.read(BrewStatusDeviceResponse.class, deviceResponse);
			}
		} catch (Exception ex) {
			Logger.error(TAG, "getXmlResponse error", ex);
		}

		return response;
	}

}
