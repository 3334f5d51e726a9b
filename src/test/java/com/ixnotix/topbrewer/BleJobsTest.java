/*
 * Drives the whole app through AndroidHost against stub Bluetooth Low Energy machines, checking
 * both what the user sees and what the machine records. Each test builds its machines first, then
 * launches the app, usually through connect, and waits for each screen with runUntil and a time
 * limit rather than fixed pauses. Strings come from the app's resources through text, so the
 * checks follow the app's wording.
 */
package com.ixnotix.topbrewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.ixnotix.topbrewer.bluetoothlowenergy.BLEAdapter;
import com.ixnotix.topbrewer.bluetoothlowenergy.BLEDeviceController;
import com.ixnotix.topbrewer.stubs.AndroidHost;
import com.ixnotix.topbrewer.stubs.BleMachine;
import com.ixnotix.topbrewer.stubs.ClockShadow;
import com.ixnotix.topbrewer.stubs.CloudServer;
import com.ixnotix.topbrewer.stubs.RadioShadow;
import com.ixnotix.topbrewer.stubs.RfcommShadow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A Bluetooth Low Energy machine, the only one in range: finding it, its menu and a brew, cleaning
 * and resetting it, an outdated one, ones without some services, and cloud events after a broken
 * one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RadioShadow.class, RfcommShadow.class, ClockShadow.class})
public class BleJobsTest {

	private static final String MACHINE = "TopBrewer LE";

	// Set by every test before launch, so leave can close it afterwards.
	private AndroidHost host;

	@After
	public void leave() {
		host.leave();
	}

	@Test
	public void foundListedConnectedThenMenuDetailsAndABrewFollowedToTheEnd() {
		// With 2 here the machine connects; outdatedMachineAsksForAnUpdate passes 3 and gets the
		// outdated prompt instead.
		BleMachine machine = new BleMachine(MACHINE, 2);
		machine.runOutOf(BleMachine.MILK);
		connect();
		// The connection the app chose reports the BLEAdapter type.
		assertEquals(BLEAdapter.TAG, CustomApplication.getConnection().getConnectionType());

		// the menu: the cappuccino needs milk, which the availability marks unavailable
		assertTrue(host.runUntil(() -> host.find("Espresso") != null, 15000));
		List<String> menu = host.texts();
		assertTrue(menu.toString(), menu.containsAll(
				Arrays.asList("Espresso", "1.80 kr", "Coffee", "2.20 kr", "Hot Water", "0.50 kr")));
		assertFalse(menu.toString(), menu.contains("Cappuccino"));

		host.tap("Espresso");
		assertTrue(host.runUntil(() -> host.current() instanceof MenuDetailsActivity_ && host.find("9.00 g") != null, 15000));
		assertTrue(host.texts().toString(), host.texts().containsAll(
				Arrays.asList("Espresso", "Coffee", "9.00 g", "Water", "40.00 ml", "40 ml")));

		// the order opens a session, then goes out; the brew screen follows the machine's phases
		host.tap(text(R.string.menu_details_start));
		assertTrue(host.runUntil(() -> host.current() instanceof BrewActivity_, 15000));
		assertTrue(machine.isSessionOpen());
		assertEquals("Espresso", machine.getBrewing());
		List<String> phases = Arrays.asList(text(R.string.brew_status_waiting), text(R.string.brew_status_1),
				text(R.string.brew_status_2), text(R.string.brew_status_3), text(R.string.brew_status_4),
				text(R.string.brew_status_5));
		List<String> seen = new ArrayList<>();
		seen.add(status());
		// Each pass waits up to 20 seconds for the status text to change or the brew screen to
		// close, and records the new text; the loop ends when the screen closes or no change comes
		// in time. status is read only while the brew screen is current, because || stops at its
		// first true side.
		while (host.runUntil(() -> !(host.current() instanceof BrewActivity_)
				|| !status().equals(seen.get(seen.size() - 1)), 20000) && host.current() instanceof BrewActivity_) {
			seen.add(status());
		}
		// At least two changes must be seen, and each status must sit further along phases than
		// the one before: phases may be skipped but never repeated or reversed. A first text
		// outside the list has index -1 and passes.
		assertTrue(seen.toString(), seen.size() >= 3);
		for (int i = 1; i < seen.size(); i++) {
			assertTrue(seen.toString(), phases.indexOf(seen.get(i - 1)) < phases.indexOf(seen.get(i)));
		}
		// the machine is done: the brew screen closes on the main screen
		assertEquals(1, machine.getBrews());
		// This also shows the loop ended because the screen closed, not because a wait ran out.
		assertTrue(host.current() instanceof FragmentActivity_);
	}

	@Test
	public void cleanAndResetFromTheInfoTab() {
		BleMachine machine = new BleMachine(MACHINE, 2);
		connect();
		host.tap(text(R.string.ab_tab_info));

		host.tap(text(R.string.info_clean));
		// The toast is the sign the clean command was handled, so the machine is asked only after
		// it.
		assertTrue(host.runUntil(() -> text(R.string.toast_clean_brewer).equals(ShadowToast.getTextOfLatestToast()), 15000));
		assertTrue(machine.isCleaning());

		host.tap(text(R.string.info_reset));
		// One reset is counted on the machine, and it also ends the cleaning.
		assertTrue(host.runUntil(() -> machine.getResets() == 1, 15000));
		assertFalse(machine.isCleaning());
	}

	@Test
	public void outdatedMachineAsksForAnUpdate() {
		new BleMachine(MACHINE, 3);
		// Not connect, which requires reaching the main screen.
		host = new AndroidHost();
		host.launch();
		assertTrue(host.runUntil(() -> host.find(MACHINE) != null, 15000));
		host.tapRow(MACHINE);
		String headline = text(R.string.discovery_bluetooth_apiversion_outdated_prompt_headline);
		assertTrue(host.runUntil(() -> host.find(headline) != null, 15000));
		assertTrue(host.texts().containsAll(Arrays.asList(text(R.string.discovery_bluetooth_apiversion_outdated_prompt_text),
				text(R.string.discovery_bluetooth_apiversion_outdated_prompt_positive),
				text(R.string.discovery_bluetooth_apiversion_outdated_prompt_negative))));
		assertTrue(host.current() instanceof DiscoveryActivity_);

		host.tap(text(R.string.discovery_bluetooth_apiversion_outdated_prompt_negative));
		// Declining leaves the app unconnected and the prompt gone.
		assertFalse(CustomApplication.getConnection().isConnected());
		assertNull(host.find(headline));
	}

	@Test
	public void machineWithoutBaseOrInformationServiceShowsItsMenu() {
		BleMachine machine = new BleMachine(MACHINE, 1);
		machine.lacks(BLEDeviceController.TopbrewerBaseServiceUUIDString);
		machine.lacks(BLEDeviceController.GenericDeviceInformationServiceUUIDString);
		connect();
		assertTrue(host.runUntil(() -> host.find("Espresso") != null, 15000));
	}

	@Test
	public void machineWithoutBaseServiceConnectsAfterOneWithIt() {
		new BleMachine(MACHINE, 2);
		// This machine is built with 1 and without the base service; connect still taps only
		// MACHINE, so the first link is to the full machine.
		new BleMachine("TopBrewer Old", 1).lacks(BLEDeviceController.TopbrewerBaseServiceUUIDString);
		connect();
		// Back from the main screen returns to discovery, where the second machine is then picked.
		host.pressBack();
		assertTrue(host.runUntil(() -> host.find("TopBrewer Old") != null, 15000));
		host.tapRow("TopBrewer Old");
		assertTrue(host.runUntil(() -> host.current() instanceof FragmentActivity_, 15000));
		assertTrue(host.runUntil(() -> host.find("Espresso") != null, 15000));
	}

	@Test
	public void cloudEventsAfterOneCutShortStillReachTheCloud() throws Exception {
		CloudServer cloud = CloudServer.start();
		// Events already on the server are counted so only this test's events are checked.
		int before = cloud.events().size();
		BleMachine machine = new BleMachine(MACHINE, 2);
		connect();
		assertTrue(host.runUntil(() -> host.find("Espresso") != null, 15000));

		// a long event loses its end on the way; short ones follow it
		machine.sendCloudEvent("{\"log\":\"" + "x".repeat(4000) + "\"}", 2040);
		for (int cups = 1; cups <= 3; cups++) {
			machine.sendCloudEvent("{\"report\":{\"cups\":" + cups + "}}", Integer.MAX_VALUE);
		}
		assertTrue(host.runUntil(() -> cloud.events().size() > before, 20000));
		// The first new event is a report, so nothing from the cut-short log reached the cloud
		// ahead of the reports that followed it.
		assertEquals("report", cloud.events().get(before).type);
	}

	/** From the start: the machine is listed, and tapping it connects and opens the main screen. */
	private void connect() {
		host = new AndroidHost();
		host.launch();
		assertTrue(host.runUntil(() -> host.find(MACHINE) != null, 15000));
		host.tapRow(MACHINE);
		assertTrue(host.runUntil(() -> host.current() instanceof FragmentActivity_, 15000));
		assertTrue(CustomApplication.getConnection().isConnected());
	}

	private String status() {
		// Reads the tbStatus view of the current activity, so it is only valid while the brew
		// screen is showing.
		return ((TextView) host.current().findViewById(R.id.tbStatus)).getText().toString();
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
