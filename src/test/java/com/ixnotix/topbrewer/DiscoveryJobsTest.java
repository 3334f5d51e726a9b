/*
 * Runs the discovery screen end to end with AndroidHost and the ClassicMachine stub: listing, the
 * reasons a search can't run, connecting, choosing a default machine and the ways a link ends.
 * Most tests put the machine in range, launch, wait for its row and tap it through connect.
 * checkmark reads which icon the row's autoConnect image was made from, which tells whether the
 * machine is the default.
 */
package com.ixnotix.topbrewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixnotix.topbrewer.stubs.AndroidHost;
import com.ixnotix.topbrewer.stubs.ClassicMachine;
import com.ixnotix.topbrewer.stubs.ClockShadow;
import com.ixnotix.topbrewer.stubs.RadioShadow;
import com.ixnotix.topbrewer.stubs.RfcommShadow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Finding the classic machine, connecting to it, the default machine, and leaving it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RadioShadow.class, RfcommShadow.class, ClockShadow.class})
public class DiscoveryJobsTest {

	private static final String MACHINE = "TopBrewer 1";

	private AndroidHost host;

	@After
	public void leave() {
		host.leave();
	}

	@Test
	public void classicDiscoveryListsMachineAndRefreshSearchesAgain() {
		ClassicMachine.inRange(MACHINE + "|A1B2");
		host = new AndroidHost();
		host.launch();
		// Within a second the Low Energy search message shows, before the classic result comes in.
		assertTrue(host.runUntil(() -> host.find(text(R.string.discovery_searching_for_topbrewers_le)) != null, 1000));
		// the BLE scan finds nothing; classic discovery finds the machine
		assertTrue(host.runUntil(() -> host.find(MACHINE) != null, 15000));
		// The plain checkmark means the machine is not the default.
		assertEquals(R.drawable.ic_checkmark, checkmark());

		host.tap(text(R.string.menu_refresh));
		// Refresh empties the list at once and starts the search over, which lists the machine
		// again.
		assertNull(host.find(MACHINE));
		assertTrue(host.texts().contains(text(R.string.discovery_searching_for_topbrewers_le)));
		assertTrue(host.runUntil(() -> host.find(MACHINE) != null, 15000));
	}

	@Test
	public void blockedSearchSaysWhy() {
		ClassicMachine.inRange(MACHINE + "|A1B2");
		host = new AndroidHost();
		// Permissions refused, Bluetooth off and location off, so the search is blocked three
		// ways; the screen names the permissions first.
		host.allowPermissions(false);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLocationEnabled(false);
		host.launch();
		host.run(600);
		assertTrue(host.texts().contains(text(R.string.discovery_permission_missing)));
		assertTrue(host.texts().contains(text(R.string.discovery_permission_disclosure)));

		// the user taps the text and allows the permissions, then Bluetooth, then location
		host.allowPermissions(true);
		host.tap(text(R.string.discovery_permission_missing));
		// Lets the permission result come back before the second tap on the same text.
		host.run(1200);
		host.tap(text(R.string.discovery_permission_missing));
		assertTrue(host.texts().toString(), host.texts().contains(text(R.string.discovery_bluetooth_disabled)));

		host.tap(text(R.string.discovery_bluetooth_disabled));
		assertEquals(text(R.string.toast_enable_location), ShadowToast.getTextOfLatestToast());
		// The app sends the user to the system location settings.
		assertTrue(host.outsideIntents().stream()
				.anyMatch(intent -> Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(intent.getAction())));
		host.comeBack(); // from the location settings, location still off
		assertTrue(host.texts().toString(), host.texts().contains(text(R.string.discovery_location_disabled)));
	}

	@Test
	public void tappingMachineConnectsToMainScreen() {
		ClassicMachine machine = connect();
		ProgressDialog connecting = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(text(R.string.dialog_connecting_device), shadowOf(connecting).getTitle());
		assertEquals(MACHINE, shadowOf(connecting).getMessage());
		// The connecting dialog named the machine and was dismissed once the main screen opened.
		assertFalse(connecting.isShowing());
		assertTrue(host.texts().contains(text(R.string.ab_tab_menu)));
		assertTrue(host.texts().contains(text(R.string.ab_tab_info)));
		assertTrue(machine.isLinked());
	}

	@Test
	public void machineWithoutNameIsListedAndCanBeMadeDefault() {
		ClassicMachine.inRange(MACHINE + "|A1B2");
		for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
			shadowOf(device).setName(null); // the phone has not learnt its name yet
		}
		host = new AndroidHost();
		host.launch();
		ListView list = host.current().findViewById(R.id.deviceList);
		assertTrue(host.runUntil(() -> list.getChildCount() == 1, 15000));
		// Calls the list's long-click listener directly because a row without a name can't be
		// found by its text.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		host.run(200);
		host.tapRow(text(R.string.context_menu_device_default));
		ImageView mark = list.getChildAt(0).findViewById(R.id.autoConnect);
		// The selected checkmark marks the machine as default even without a name.
		assertEquals(R.drawable.ic_checkmark_selected, shadowOf(mark.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void refusedSocketSaysFailedToConnect() {
		ClassicMachine machine = ClassicMachine.inRange(MACHINE + "|A1B2");
		machine.refuseConnection();
		host = new AndroidHost();
		host.launch();
		assertTrue(host.runUntil(() -> host.find(MACHINE) != null, 15000));
		host.tapRow(MACHINE);
		host.run(500);
		assertEquals(text(R.string.toast_failed_to_connect), ShadowToast.getTextOfLatestToast());
		// On failure the connecting dialog is dismissed and the app stays on discovery.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(host.current() instanceof DiscoveryActivity_);
	}

	@Test
	public void defaultMachineIsConnectedToByItselfUntilCleared() {
		ClassicMachine machine = ClassicMachine.inRange(MACHINE + "|A1B2");
		host = new AndroidHost();
		host.launch();
		assertTrue(host.runUntil(() -> host.find(MACHINE) != null, 15000));
		host.longPress(MACHINE);
		host.tapRow(text(R.string.context_menu_device_default));
		assertEquals(R.drawable.ic_checkmark_selected, checkmark());

		// the next discovery: the user leaves the app and opens it again
		host.pressBack();
		host.launch();
		assertTrue(host.runUntil(() -> host.current() instanceof FragmentActivity_, 15000));
		assertTrue(machine.isLinked());

		host.pressBack();
		assertTrue(host.runUntil(() -> host.find(MACHINE) != null, 15000));
		host.longPress(MACHINE);
		// Once a default is set the menu offers only clearing it.
		assertNull(host.find(text(R.string.context_menu_device_default)));
		host.tapRow(text(R.string.context_menu_clear_default));
		assertEquals(R.drawable.ic_checkmark, checkmark());
	}

	@Test
	public void backFromMainScreenDisconnectsWithoutReconnecting() {
		ClassicMachine machine = connect();
		host.pressBack();
		assertFalse(machine.isLinked());
		assertTrue(host.current() instanceof DiscoveryActivity_);
		assertTrue(host.runUntil(() -> host.find(MACHINE) != null, 15000));
		// A further second shows the app doesn't connect by itself after the user left the
		// machine.
		host.run(1000);
		assertTrue(host.current() instanceof DiscoveryActivity_);
		assertFalse(machine.isLinked());
	}

	@Test
	public void lostLinkReturnsToDiscoveryWhichReconnects() {
		ClassicMachine machine = connect();
		machine.dropLink();
		// A dropped link first returns to discovery, which then connects again by itself, unlike
		// the back press above.
		assertTrue(host.runUntil(() -> host.current() instanceof DiscoveryActivity_, 30000));
		assertTrue(host.runUntil(() -> host.current() instanceof FragmentActivity_, 15000));
		assertTrue(machine.isLinked());
	}

	@Test
	public void goingToBackgroundDisconnects() {
		ClassicMachine machine = connect();
		host.toBackground();
		// Gives the app time to close the link after going to the background.
		host.run(600);
		assertFalse(machine.isLinked());
		assertFalse(CustomApplication.getConnection().isConnected());
	}

	/** Puts the machine in range and connects to it from the discovery screen. */
	private ClassicMachine connect() {
		ClassicMachine machine = ClassicMachine.inRange(MACHINE + "|A1B2");
		host = new AndroidHost();
		host.launch();
		assertTrue(host.runUntil(() -> host.find(MACHINE) != null, 15000));
		host.tapRow(MACHINE);
		assertTrue(host.runUntil(() -> host.current() instanceof FragmentActivity_, 15000));
		return machine;
	}

	/** The drawable of the machine row's checkmark. */
	private int checkmark() {
		// The machine's name view sits directly in the row that holds the autoConnect image.
		View row = (View) host.find(MACHINE).getParent();
		ImageView mark = row.findViewById(R.id.autoConnect);
		return shadowOf(mark.getDrawable()).getCreatedFromResId();
	}

	private String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
