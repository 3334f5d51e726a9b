/*
 * Feeds XML answer intents to DeviceStatusBroadcastReceiver.onReceive and checks the shared state
 * it changes. That state is DeviceStatusTimer's singleton _state and _timerStarted, plus the
 * receiver's static _orderId, all read by reflection. An accepted order stores its id, and later
 * brew statuses either keep the timer state, move it, or clear the order, depending on their
 * system status and order id. Because this state outlives a single test, classicXmlLink resets the
 * connection, protocol, timer state and remembered order before each test, and stopPolling cancels
 * the timer afterwards.
 */
package com.ixnotix.topbrewer.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.ixnotix.topbrewer.CustomApplication;
import com.ixnotix.topbrewer.responses.MenuStatusDeviceResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** How DeviceStatusBroadcastReceiver turns a classic (XML) machine's answers into the poll timer's state. */
@RunWith(RobolectricTestRunner.class)
public class DeviceStatusBroadcastReceiverTest {

	private static final String ACTION = "com.ixnotix.topbrewer.intent.action.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final DeviceStatusBroadcastReceiver receiver = new DeviceStatusBroadcastReceiver();
	private final DeviceStatusTimer timer = DeviceStatusTimer.getInstance();

	@Before
	public void classicXmlLink() {
		CustomApplication.setConnection(null);
		CustomApplication.setProtocolType(CustomApplication.ProtocolType.XML_PROTOCOL);
		timer.setState(1);
		// An idle brew status (system status 1) clears any order id left by an earlier test, as
		// the idle test below shows.
		brewStatus(1, 0);
	}

	@After
	public void stopPolling() {
		timer.cancelTimer();
	}

	private void send(String action, String body, int status) {
		Intent intent = new Intent(ACTION + action);
		// The status sits in the XML headers, so each answer can be an acceptance or a refusal.
		intent.putExtra("DEVICE_RESPONSE", "<response><headers><host_ver>2</host_ver><status>" + status
				+ "</status></headers>" + body + "</response>");
		receiver.onReceive(app, intent);
	}

	private void brewStatus(int systemStatus, int orderId) {
		send("RESPONSE_BREWING_STATUS", "<body><menu_status><sys_status>" + systemStatus + "</sys_status><oid>"
				+ orderId + "</oid><a>0</a><drink_avail>0</drink_avail></menu_status><brew_status><bs>1</bs>"
				+ "</brew_status></body>", 200);
	}

	private void order(int status, int orderId) {
		// Only an accepted order (201) carries an order body with an id; other statuses send
		// headers alone.
		send("RESPONSE_ORDER", status == 201 ? "<body><order><id>" + orderId + "</id></order></body>" : "", status);
	}

	private int state() {
		// These fields are private, so reflection is the only way the test can see them.
		return ReflectionHelpers.getField(timer, "_state");
	}

	private static int rememberedOrder() {
		return ReflectionHelpers.getStaticField(DeviceStatusBroadcastReceiver.class, "_orderId");
	}

	private boolean polling() {
		return ReflectionHelpers.getField(timer, "_timerStarted");
	}

	@Test
	public void brewingTheAcceptedOrderKeepsTheStateAndBrewingAnotherEndsIt() {
		order(201, 3);
		assertEquals(3, rememberedOrder());
		timer.setState(2);

		// System status 2 with the remembered order id 3 leaves the state at 2.
		brewStatus(2, 3);
		assertEquals(2, state());

		// A brew for a different order (9) moves the state to 5 and forgets the remembered order,
		// leaving -1.
		brewStatus(2, 9);
		assertEquals(5, state());
		assertEquals(-1, rememberedOrder());
	}

	@Test
	public void refusedOrderIsNotRemembered() {
		// The refusal stores nothing, so the -1 left by the idle reset in classicXmlLink remains.
		order(503, 0);

		assertEquals(-1, rememberedOrder());
	}

	@Test
	public void idleClearsTheOrderAndTakesTheStateWhileOtherStatusesLeaveIt() {
		order(201, 3);
		timer.setState(2);

		// System status 1 sets the state to 1 and clears the order, while status 4 below leaves
		// the state unchanged.
		brewStatus(1, 0);
		assertEquals(1, state());
		assertEquals(-1, rememberedOrder());

		brewStatus(4, 0);
		assertEquals(1, state());
	}

	@Test
	public void menuStatusSetsWhateverStateTheMachineReports() {
		MenuStatus status = new MenuStatus();
		status.setSystemStatus(4);
		MenuStatusDeviceResponse response = new MenuStatusDeviceResponse();
		response.setMenuStatus(status);

		// An already-parsed response is attached instead of XML, and the state becomes its system
		// status 4 directly.
		receiver.onReceive(app, new Intent(ACTION + "RESPONSE_BREWING_STATUS")
				.putExtra("INTENT_EXTRA_IDEVICE_RESPONSE", response));

		assertEquals(4, state());
	}

	@Test
	public void connectAndTimerActionsStartPollingAndDisconnectOrPauseStopsIt() {
		receiver.onReceive(app, new Intent(ACTION + "BLUETOOTH_DEVICE_CONNECTED"));
		assertTrue(polling());

		// The paused flag makes the same timer action stop polling instead of starting it.
		receiver.onReceive(app, new Intent(ACTION + "DEVICE_STATUS_TIMER").putExtra("DEVICE_STATUS_TIMER_PAUSED", true));
		assertFalse(polling());

		receiver.onReceive(app, new Intent(ACTION + "DEVICE_STATUS_TIMER"));
		assertTrue(polling());

		receiver.onReceive(app, new Intent(ACTION + "BLUETOOTH_DEVICE_DISCONNECTED"));
		assertFalse(polling());
	}
}
