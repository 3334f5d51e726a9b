/*
 * These tests cover a machine that speaks the SFWU protocol: menu, details, ordering, cleaning,
 * firmware relay, cloud events and the routing question asked on connect. connect creates the
 * machine and the host, clears the logger, and waits until this machine has been asked for its
 * menu. The firmware and cloud servers can keep what they received from earlier tests. For that
 * reason the cloud tests count events from a "before" snapshot, and the firmware test matches
 * packets by content.
 */
package com.ixnotix.topbrewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnotix.topbrewer.stubs.AndroidHost;
import com.ixnotix.topbrewer.stubs.ClassicMachine;
import com.ixnotix.topbrewer.stubs.ClockShadow;
import com.ixnotix.topbrewer.stubs.CloudServer;
import com.ixnotix.topbrewer.stubs.FirmwareServer;
import com.ixnotix.topbrewer.stubs.RadioShadow;
import com.ixnotix.topbrewer.stubs.RfcommShadow;
import com.ixnotix.topbrewer.stubs.SfwuWire;
import com.ixnotix.topbrewer.utils.Logger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RadioShadow.class, RfcommShadow.class, ClockShadow.class})
public class SfwuJobsTest {

	private ClassicMachine machine;
	private AndroidHost host;

	/** Launches the app with an SFWU machine in range, taps its row and waits for the menu. */
	private void connect() {
		// speakSfwu makes the machine answer in SFWU, and the app is expected to switch its global
		// protocol type to match.
		machine = ClassicMachine.inRange("TopBrewer 1|A1B2").speakSfwu();
		host = new AndroidHost();
		host.launch();
		host.runUntil(() -> host.find("TopBrewer 1") != null, 15000);
		// The log is cleared after discovery, so log checks only see lines written from the tap
		// onward.
		Logger.clearLog();
		host.tapRow("TopBrewer 1");
		// the menu of an earlier test may show at once: wait for this machine's
		assertTrue(host.texts().toString(), host.runUntil(
				() -> machine.received().contains("GET menu") && host.find("Espresso") != null, 10000));
	}

	@After
	public void leave() {
		host.leave();
	}

	@Test
	public void sfwuMachineServesMenuDetailsOrderCleanAndReset() {
		connect();
		// The protocol type is static in CustomApplication, so it stays set for later code in the
		// same run.
		assertEquals(CustomApplication.ProtocolType.SFWU_PROTOCOL, CustomApplication.getProtocolType());
		assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Cappuccino", "2.80 kr", "Hot Water")));

		host.tap("Cappuccino");
		assertTrue(host.runUntil(() -> host.find("Milk Foam") != null, 15000));
		assertTrue(host.texts().toString(), host.texts().containsAll(List.of("9.50 g", "100.00 ml", "150 ml")));

		host.tap("Start");
		assertTrue(host.runUntil(() -> host.find("Grinding the beans") != null, 15000));
		assertTrue(host.runUntil(() -> host.find("Tamping the coffee") != null, 15000));
		assertEquals(ClassicMachine.STATE_BREWING, machine.getState());
		host.tap("Stop");
		assertTrue(host.runUntil(() -> host.current() instanceof FragmentActivity_, 15000));
		assertTrue(host.runUntil(() -> machine.getState() == ClassicMachine.STATE_IDLE, 15000));

		host.tap("Clean the brewer");
		assertTrue(host.runUntil(() -> "The brewer is cleaning itself".equals(ShadowToast.getTextOfLatestToast()), 15000));
		// Index 0 is skipped because the first request after linking is "POST routing", as the
		// last test checks.
		assertEquals(List.of("GET menu", "GET menu/2", "POST orders"), machine.received().subList(1, 4));
		assertTrue(machine.received().toString(), machine.received().containsAll(List.of("POST reset", "POST clean")));
	}

	@Test
	public void firmwarePacketGoesToServerAndAnswerBackToMachine() throws Exception {
		FirmwareServer server = FirmwareServer.start();
		connect();
		// SfwuWire.frame builds the bytes the app is expected to forward. Arrays are compared with
		// Arrays.equals, since array equals only compares identity.
		byte[] payload = {1, 2, 3, 4, 5, 6, 7, 8, 9};
		machine.sendFirmware(0x0042, payload);
		byte[] sent = SfwuWire.frame(3, 0x0042, payload);

		assertTrue(host.runUntil(() -> !machine.relayed().isEmpty(), 20000));
		assertTrue(server.received().stream().anyMatch(packet -> Arrays.equals(packet, sent)));
		// The first thing relayed back to the machine must be the server's answer to that exact
		// frame.
		assertArrayEquals(FirmwareServer.answer(sent), machine.relayed().get(0));
	}

	@Test
	public void cloudEventsArePostedAndAFailingCloudIsRetriedThenGivenUp() throws Exception {
		CloudServer cloud = CloudServer.start();
		// Event indexes below are taken relative to this count, because the server may already
		// hold events from earlier tests.
		int before = cloud.events().size();
		connect();

		machine.sendCloudEvent("{\"report\":{\"cups\":12}}", 1);
		machine.sendCloudEvent("{\"usage\":{\"drink\":\"CAPPUCCINO\",\"count\":3}}", 3);
		assertTrue(host.runUntil(() -> cloud.events().size() == before + 2, 20000));
		CloudServer.Event report = cloud.events().get(before);
		assertEquals("report", report.type);
		JSONObject body = new JSONObject(report.body);
		// A report body keeps the event's own fields and gains a "relay" object with the app
		// version and a device entry.
		assertEquals(12, body.getInt("cups"));
		assertEquals("1.3.0-beta8 (96)", body.getJSONObject("relay").getString("appVersion"));
		assertTrue(body.getJSONObject("relay").has("device"));
		CloudServer.Event usage = cloud.events().get(before + 1);
		assertEquals("usage", usage.type);
		// A usage event is posted with its inner object unchanged, so no relay data is added.
		assertEquals("{\"drink\":\"CAPPUCCINO\",\"count\":3}", usage.body);

		// retryOrFail retries runs 0 to 3 and gives up after the fifth
		cloud.failNext(5, 500);
		machine.sendCloudEvent("{\"alarm\":{\"code\":7}}", 1);
		assertTrue(host.runUntil(() -> cloud.events().size() == before + 7, 40000));
		host.run(8000);
		assertEquals(before + 7, cloud.events().size());
		assertTrue(cloud.events().subList(before + 2, before + 7).stream()
				.allMatch(event -> event.status == 500 && event.type.equals("alarm")));
	}

	@Test
	public void cloudErrorWithoutBodyIsRetried() throws Exception {
		CloudServer cloud = CloudServer.start();
		int before = cloud.events().size();
		connect();

		// One bodiless 503 and then a success give exactly two events: the failed try and the
		// retry that got 200.
		cloud.failNextWithoutBody(1, 503);
		machine.sendCloudEvent("{\"usage\":{\"drink\":\"ESPRESSO\",\"count\":1}}", 1);
		assertTrue(host.runUntil(() -> cloud.events().size() == before + 2, 20000));
		assertEquals(503, cloud.events().get(before).status);
		assertEquals(200, cloud.events().get(before + 1).status);
	}

	@Test
	public void onConnectAppAsksWhetherMachineRoutesAndLogsIt() {
		connect();
		// "POST routing" must be the very first request on the link, before any menu request.
		assertEquals("POST routing", machine.received().get(0));
		assertTrue(Logger.getLog(), host.runUntil(
				() -> Logger.getLog().contains("InternetRoutableDeviceResponse.isTurnedOn() == true"), 2000));
	}
}
