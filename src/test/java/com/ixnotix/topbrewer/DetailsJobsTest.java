/*
 * Runs the details, favourites, settings and log screens end to end with AndroidHost and the
 * ClassicMachine stub. Every test begins with connect or menu, which clear the shared MenuService
 * and bring up the main screen. Helpers then open a drink, move its seek bars, name a favourite
 * and read back the last order the machine received, so the checks cover both the texts on screen
 * and the raw request text.
 */
package com.ixnotix.topbrewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixnotix.topbrewer.bluetooth.BtAdapter;
import com.ixnotix.topbrewer.services.MenuService_;
import com.ixnotix.topbrewer.stubs.AndroidHost;
import com.ixnotix.topbrewer.stubs.ClassicMachine;
import com.ixnotix.topbrewer.stubs.ClockShadow;
import com.ixnotix.topbrewer.stubs.RadioShadow;
import com.ixnotix.topbrewer.stubs.RfcommShadow;
import com.ixnotix.topbrewer.ui.CustomizeItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The details, favourites, settings and log screens, run from the start against the classic machine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RadioShadow.class, RfcommShadow.class, ClockShadow.class})
public class DetailsJobsTest {

	private ClassicMachine machine;
	private AndroidHost host;

	/** Launches the app and taps the machine's row; the main screen has just opened. */
	private void connect() {
		// A clean start: the menu an earlier test left in the app-wide MenuService is dropped, as the
		// app itself does when a machine connects.
		MenuService_.getInstance_(RuntimeEnvironment.getApplication()).clear();
		// The listed name is the part before the bar, which is what the row is found by below.
		machine = ClassicMachine.inRange("TopBrewer 1|A1B2");
		host = new AndroidHost();
		host.launch();
		assertTrue(host.runUntil(() -> host.find("TopBrewer 1") != null, 15000));
		host.tapRow("TopBrewer 1");
		assertTrue(host.runUntil(() -> host.current() instanceof FragmentActivity_, 15000));
	}

	/** Connects and waits for the machine's menu. */
	private void menu() {
		connect();
		assertTrue(host.texts().toString(), host.runUntil(() -> host.find("Espresso") != null, 15000));
	}

	/** Taps a drink (or favourite) and waits for its details. */
	private void open(String drink) {
		host.tap(drink);
		// Cup size is waited for as the sign the machine's answer has filled the screen, not just
		// that the activity opened.
		assertTrue(host.texts().toString(), host.runUntil(() -> host.current() instanceof MenuDetailsActivity_ && host.find("Cup size") != null, 15000));
	}

	/** Drags the seek bar of the details row named name to progress. */
	private void seek(String name, int progress) {
		View view = host.find(name);
		// Walks up from the label to its CustomizeItem row; the label must sit inside one.
		while (!(view instanceof CustomizeItem)) {
			view = (View) view.getParent();
		}
		((SeekBar) view.findViewById(R.id.seekbar)).setProgress(progress);
		// Lets the new value reach the row's text before the caller reads it.
		host.run(100);
	}

	/** Types name into the favourite's name dialog and taps OK. */
	private void name(String name) {
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etCustomName)).setText(name);
		host.tap("OK");
	}

	/** The text of the last order the machine received (waiting for one to arrive), or null. */
	private String lastOrder() {
		// The wait's result is ignored; if no order arrives in time the method returns null.
		host.runUntil(() -> machine.receivedText().stream().anyMatch(text -> text.contains("<path>orders</path>")), 15000);
		String order = null;
		for (String text : machine.receivedText()) {
			// The loop runs through every text rather than stopping at the first match, so the
			// latest order wins.
			if (text.contains("<path>orders</path>")) {
				order = text;
			}
		}
		return order;
	}

	@After
	public void leave() {
		host.leave();
	}

	@Test
	public void customiseSendsTheChangedValues() {
		menu();
		open("Coffee");
		// Coffee offers Cups; Cappuccino below offers Cup size instead.
		assertTrue(host.texts().toString(), host.texts().containsAll(List.of("9.00 g", "150 ml", "Cups", "1 cup")));
		host.tap("Cancel");
		assertTrue(host.current() instanceof FragmentActivity_);

		open("Cappuccino");
		assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Coffee", "9.50 g", "Milk Foam", "100.00 ml", "Cup size", "150 ml")));
		assertFalse(host.texts().contains("Cups"));
		host.tap("Change");
		host.tapRow("Low Fat");
		seek("Coffee", 100);
		seek("Cup size", 10);
		// Coffee at 100 shows 10.00 g, Cup size at 10 shows 130 ml, and Low Fat milk shows 50.00
		// ml.
		assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Low Fat", "50.00 ml", "10.00 g", "130 ml")));
		host.tap("Start");
		// The order carries the same numbers: drink id 2, size 130, ingredient 0 with 10.0 and
		// ingredient 1 with 50.0.
		assertTrue(lastOrder(), lastOrder().endsWith("<body><order><id>2</id><size>130</size><ingredients>"
				+ "<i><id>0</id><va>0</va><v>10.0</v></i><i><id>1</id><va>2</va><v>50.0</v></i></ingredients></order></body></request>"));
		assertTrue(host.runUntil(() -> host.current() instanceof BrewActivity_, 15000));
		assertTrue(host.texts().toString(), host.texts().contains("Cappuccino"));
	}

	@Test
	public void detailsAskedAgainWhenTheUserComesBackBeforeTheirAnswer() {
		menu();
		// The next details request for menu/1 gets no reply, so the screen stays empty until it
		// asks again after returning to the foreground.
		machine.leaveUnanswered("GET menu/1", 1);
		host.tap("Espresso");
		assertTrue(host.current() instanceof MenuDetailsActivity_);
		host.toBackground();
		host.toForeground();
		assertTrue(host.texts().toString(), host.runUntil(() -> host.find("Cup size") != null, 15000));
	}

	@Test
	public void favouritesAreSavedShownUpdatedAndDeleted() {
		menu();
		open("Cappuccino");
		host.tap("Change");
		host.tapRow("Low Fat");
		host.tap("Add favourite");
		name("Morning");
		assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Morning", "Delete favourite")));
		host.tap("Cancel");
		List<String> menu = host.texts();
		// The favourite is listed above the menu's first drink, though not as the very first text.
		assertTrue(menu.toString(), menu.indexOf("Morning") > 0 && menu.indexOf("Morning") < menu.indexOf("Espresso"));

		open("Morning");
		assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Low Fat", "50.00 ml", "Delete favourite")));
		seek("Coffee", 100);
		// Update asks for a name again, so the favourite is renamed Strong and keeps the new
		// coffee amount.
		host.tap("Update favourite");
		name("Strong");
		host.tap("Cancel");
		open("Strong");
		assertTrue(host.texts().toString(), host.texts().containsAll(List.of("10.00 g", "50.00 ml")));
		host.tap("Delete favourite");
		assertTrue(host.current() instanceof FragmentActivity_);
		assertFalse(host.texts().contains("Strong"));

		open("Espresso");
		host.tap("Add favourite");
		name("Short");
		host.tap("Cancel");
		// Deleting through the long-press menu on the main screen works as well.
		host.longPress("Short");
		host.tapRow("Delete favourite");
		assertFalse(host.texts().toString(), host.texts().contains("Short"));
	}

	@Test
	public void settingsSwitchesAreSavedAndObeyed() {
		menu();
		host.menu("Settings");
		assertTrue(host.current() instanceof SettingsActivity);
		assertTrue(host.find("Favourites").isEnabled());
		// The tap turns favourites off, so the details screen then has no Add favourite button.
		host.tap("Favourites");
		host.pressBack();
		open("Espresso");
		assertNull(host.find("Add favourite"));
		host.tap("Cancel");

		host.menu("Settings");
		host.tap("Customise drinks");
		host.pressBack();
		host.tap("Espresso");
		// With customising off the tap orders at once, and the order holds only the drink id with
		// no size or ingredients.
		assertFalse(host.current() instanceof MenuDetailsActivity_);
		assertTrue(lastOrder(), lastOrder().contains("<order><id>1</id></order>"));
	}

	@Test
	public void settingsWithoutIdentifierDisableFavourites() {
		connect();
		// opened before the machine has sent its menu, so no identifier is known yet
		host.menu("Settings");
		View favourites = host.find("Favourites");
		assertFalse(favourites.isEnabled());
		assertTrue(host.texts().toString(), host.texts().contains("Favourites need a machine that reports its identifier"));
	}

	@Test
	public void lostLinkOnSettingsReturnsToDiscovery() {
		menu();
		host.menu("Settings");
		machine.dropLink();
		((BtAdapter) CustomApplication.getConnection()).connectionLost(); // as the next write on the link finds
		assertTrue(host.runUntil(() -> host.current() instanceof DiscoveryActivity_, 30000));
	}

	@Test
	public void logShowsTheLiveLogAndClears() {
		menu();
		host.menu("Log");
		assertTrue(host.current() instanceof LogActivity_);
		TextView log = host.current().findViewById(R.id.tbLog);
		// Gives the live log a second to show the line written when the screen resumed.
		host.run(1000);
		assertTrue(log.getText().toString(), log.getText().toString().contains("Resumed LogActivity_"));
		host.menu("Clear log");
		assertEquals("Log cleared", ShadowToast.getTextOfLatestToast());
		// The screen's text is emptied along with the log.
		assertFalse(log.getText().toString(), log.getText().toString().contains("Resumed LogActivity_"));
	}
}
