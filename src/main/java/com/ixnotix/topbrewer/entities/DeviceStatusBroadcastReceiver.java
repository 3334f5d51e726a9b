/*
 * Drives the status-polling timer from Bluetooth connection broadcasts and device responses. A
 * connect event starts the shared DeviceStatusTimer, a disconnect cancels it, and the timer action
 * starts or cancels it depending on a paused flag. Any other intent is turned into a response by
 * DeviceResponseFactory. Status and order responses update the timer state and reset its elapsed
 * time, while menu and availability responses are passed to MenuService. A static order id, shared
 * by all instances, remembers the last accepted order, so that on links other than low-energy a
 * brewing report for a different order is shown as post-brew.
 */
package com.ixnotix.topbrewer.entities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixnotix.topbrewer.CustomApplication;
import com.ixnotix.topbrewer.constants.SystemStates;
import com.ixnotix.topbrewer.responses.BrewStatusDeviceResponse;
import com.ixnotix.topbrewer.responses.DeviceResponseFactory;
import com.ixnotix.topbrewer.responses.DrinkAvailabilityDeviceResponse;
import com.ixnotix.topbrewer.responses.IDeviceResponse;
import com.ixnotix.topbrewer.responses.InternetRoutableDeviceResponse;
import com.ixnotix.topbrewer.responses.MenuDeviceResponse;
import com.ixnotix.topbrewer.responses.MenuStatusDeviceResponse;
import com.ixnotix.topbrewer.responses.MobilePaymentDeviceResponse;
import com.ixnotix.topbrewer.responses.OrderDeviceResponse;
import com.ixnotix.topbrewer.services.MenuService_;
import com.ixnotix.topbrewer.utils.Logger;

import java.net.HttpURLConnection;

/**
 * The Class DeviceStatusBroadcastReceiver.
 */
public class DeviceStatusBroadcastReceiver extends BroadcastReceiver {

	/** The Constant TAG. */
	private final String TAG = "DeviceStatusBroadcastReceiver";

	/** The id of the last accepted order. */
	private static int _orderId = -1;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// The action must be non-null, since each branch below calls equals on it.
		final String intentAction = intent.getAction();

		// Handle Bluetooth connection and disconnection actions
		if (intentAction.equals("com.ixnotix.topbrewer.intent.action.BLUETOOTH_DEVICE_CONNECTED")) {
			// When connected to device, start timer.
			DeviceStatusTimer.getInstance().startTimer();
			return;

		} else if (intentAction.equals("com.ixnotix.topbrewer.intent.action.BLUETOOTH_DEVICE_DISCONNECTED")) {
			// When disconnected to device, cancel timer.
			DeviceStatusTimer.getInstance().cancelTimer();
			return;

		} else if (intentAction.equals("com.ixnotix.topbrewer.intent.action.DEVICE_STATUS_TIMER")) {
			// A missing extra counts as not paused, so a timer broadcast without it starts the
			// timer.
			if (intent.getBooleanExtra("DEVICE_STATUS_TIMER_PAUSED", false)) {
				DeviceStatusTimer.getInstance().cancelTimer();
			} else {
				DeviceStatusTimer.getInstance().startTimer();
			}
		} else {
			// Handle incoming responses
			IDeviceResponse response = DeviceResponseFactory.newInstance(intent);

			// A null response ends handling without resetting the timer.
			if (response == null) return;

			if (response instanceof MenuStatusDeviceResponse) {

				MenuStatus menuStatus = ((MenuStatusDeviceResponse) response).getMenuStatus();

				switch (menuStatus.getSystemStatus()) {
					case SystemStates.STATE_SYSTEM_BREWING:
						DeviceStatusTimer.getInstance().setState(menuStatus.getSystemStatus());
						break;

					default:
						DeviceStatusTimer.getInstance().setState(menuStatus.getSystemStatus());
						break;
				}

				// If device is online, then reset parameters
				DeviceStatusTimer.getInstance().resetTimer();
			} else if (response instanceof BrewStatusDeviceResponse) {
				// A brew status response also carries a MenuStatus, and its system status decides
				// whether the tracked order is kept.
				MenuStatus menuStatus = ((BrewStatusDeviceResponse) response).getMenuStatus();

				switch (menuStatus.getSystemStatus()) {
					case SystemStates.STATE_SYSTEM_IDLE:
						// Idle clears the tracked order, so the next accepted order starts fresh.
						_orderId = -1;
						DeviceStatusTimer.getInstance().setState(menuStatus.getSystemStatus());
						break;

					case SystemStates.STATE_SYSTEM_BREWING:
						// On low-energy links a brewing report changes nothing, because order ids
						// are only recorded on other links.
						if (CustomApplication.getBluetoothType() == CustomApplication.BluetoothType.LOWENERGY) {
							break;
						} else if (_orderId != menuStatus.getOrderId()) {
							_orderId = -1;
							DeviceStatusTimer.getInstance().setState(SystemStates.STATE_SYSTEM_POSTBREW);
							break;
						}
						// Brewing for the tracked order leaves both the state and the id
						// unchanged.
						break;

					case SystemStates.STATE_SYSTEM_POSTBREW:
						_orderId = -1;
						DeviceStatusTimer.getInstance().setState(menuStatus.getSystemStatus());
						break;

					default:
						break;
				}

				// If device is online, then reset parameters
				DeviceStatusTimer.getInstance().resetTimer();
			} else if (response instanceof OrderDeviceResponse) {

				OrderDeviceResponse resp = (OrderDeviceResponse) response;

				// Order ids are recorded only on links that are not low-energy, which matches the
				// brewing check above.
				if (CustomApplication.getBluetoothType() != CustomApplication.BluetoothType.LOWENERGY) {
					// Status 200, 201 or 202 counts as accepted. Any other status keeps the
					// previous id.
					switch (resp.getHeaders().getStatus()) {
						case HttpURLConnection.HTTP_OK:
						case HttpURLConnection.HTTP_CREATED:
						case HttpURLConnection.HTTP_ACCEPTED:	
							_orderId = resp.getOrder().getId();
							break;
	
						default:
							break;
					}
				}

				// If device is online, then reset parameters
				DeviceStatusTimer.getInstance().resetTimer();
			}

			else if (response instanceof MobilePaymentDeviceResponse) {

				MobilePaymentDeviceResponse resp = (MobilePaymentDeviceResponse) response;

				resp.getMerchantID();
			}
			else if (response instanceof MenuDeviceResponse) {
				MenuDeviceResponse resp = (MenuDeviceResponse) response;

				// Menu updates go to MenuService without resetting the timer.
				MenuService_.getInstance_(context).update(resp);
			}
			else if (response instanceof DrinkAvailabilityDeviceResponse) {
				DrinkAvailabilityDeviceResponse resp = (DrinkAvailabilityDeviceResponse) response;

				MenuService_.getInstance_(context).updateAvailability(resp);
			}
			else if (response instanceof InternetRoutableDeviceResponse) {
				InternetRoutableDeviceResponse resp = (InternetRoutableDeviceResponse) response;

				// Only logged, with no change to state or the timer.
				Logger.debug("InternetRoutableDeviceResponse.isTurnedOn() == " + resp.isTurnedOn());
			}
		}
	}
}
