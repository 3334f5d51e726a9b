/*
 * These tests drive the app through its screens against a scripted classic machine and check what
 * the user sees and what the machine receives. Every test starts with connect, which launches the
 * app, picks the machine's row and waits for the menu. The menu and database singletons live
 * across tests, so connect clears the menu service and the favourites test deletes its own rows.
 * Each wait is bounded by a timeout in milliseconds, because the app polls the machine on timers.
 */
package com.ixnotix.topbrewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnotix.topbrewer.database.DatabaseConnection_;
import com.ixnotix.topbrewer.entities.MenuItem;
import com.ixnotix.topbrewer.responses.MenuDetailsDeviceResponse;
import com.ixnotix.topbrewer.services.MenuService_;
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
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Menu, status, quick brew and info jobs, run from the launcher against the classic stand-in machine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RadioShadow.class, RfcommShadow.class, ClockShadow.class})
public class MenuJobsTest {

	// JUnit creates a new instance for each test, so each test gets its own host, which leave
	// closes after the test.
	private final AndroidHost host = new AndroidHost();

	/**
	 * Launches the app and taps the machine's row; returns once the main screen shows the menu,
	 * which the machine leaves unanswered the first times given.
	 */
	private ClassicMachine connect(int menuAnswersLost) {
		ClassicMachine machine = ClassicMachine.inRange("TopBrewer 1|A1B2");
		// The first menuAnswersLost menu requests get no reply, so connect returns only if the app
		// asks again. With 0, the first answer is enough.
		machine.leaveUnanswered("GET menu", menuAnswersLost);
		MenuService_.getInstance_(RuntimeEnvironment.getApplication()).clear(); // the singleton outlives the test
		host.launch();
		assertTrue(host.runUntil(() -> host.find("TopBrewer 1") != null, 20000));
		host.tapRow("TopBrewer 1");
		// The menu has loaded once "Espresso" is on screen. On failure the message lists all shown
		// texts.
		assertTrue(host.texts().toString(), host.runUntil(() -> host.find("Espresso") != null, 20000));
		return machine;
	}

	private String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The drawable resource an image view shows, or 0. */
	private static int drawableOf(View view) {
		Drawable drawable = ((ImageView) view).getDrawable();
		// The shadow reports which resource the drawable was loaded from. An empty image gives 0,
		// which matches no R.drawable id, so the assertion fails instead of throwing.
		return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
	}

	/** The card holding the shown text. */
	private View around(String text) {
		// This expects the found text view's direct parent to be the whole drink card, where the
		// icon and price views are looked up.
		return (View) host.find(text).getParent();
	}

	@After
	public void leave() {
		host.leave();
	}

	@Test
	public void menuShowsDrinkCardsWithThisMachinesFavouritesFirst() {
		// Two favourites are stored under different menu names, so the test can check that only
		// this machine's favourite shows.
		MenuDetailsDeviceResponse mine = favourite(2, "CAPPUCCINO", "Morning");
		MenuDetailsDeviceResponse other = favourite(1, "ESPRESSO", "Elsewhere");
		DatabaseConnection_.getInstance_(RuntimeEnvironment.getApplication()).insertFavorite("MENU-A1B2", mine); // the stand-in names its menu MENU-<serial>
		DatabaseConnection_.getInstance_(RuntimeEnvironment.getApplication()).insertFavorite("MENU-OTHER", other);
		try {
			ClassicMachine machine = connect(1);

			assertTrue(host.texts().toString(), host.runUntil(() -> host.find("Morning") != null, 20000));
			List<String> texts = host.texts();
			// In a favourite card the drink name must sit right before its custom name in the text
			// list.
			assertEquals(texts.toString(), "Cappuccino", texts.get(texts.indexOf("Morning") - 1));
			// Favourites must come before the ordinary menu entries.
			assertTrue(texts.toString(), texts.indexOf("Morning") < texts.indexOf("Espresso"));
			assertFalse(texts.contains("Elsewhere"));
			assertTrue(texts.toString(), texts.containsAll(List.of("Espresso", "Coffee", "Hot Water")));
			assertEquals(R.drawable.cup_4, drawableOf(around("Espresso").findViewById(R.id.menuIcon)));
			assertEquals(R.drawable.cup_10, drawableOf(around("Hot Water").findViewById(R.id.menuIcon)));
			assertEquals("1.90 kr", ((TextView) around("Espresso").findViewById(R.id.tbPrice)).getText().toString());
			// Since one menu answer was lost, more than one "GET menu" proves the app asked again.
			assertTrue(machine.received().stream().filter("GET menu"::equals).count() > 1); // asked again
		} finally { // the database outlives the test
			DatabaseConnection_.getInstance_(RuntimeEnvironment.getApplication()).deleteFavorite(mine);
			DatabaseConnection_.getInstance_(RuntimeEnvironment.getApplication()).deleteFavorite(other);
		}
	}

	private static MenuDetailsDeviceResponse favourite(int id, String name, String customName) {
		MenuItem item = new MenuItem();
		item.setId(id);
		item.setName(name);
		MenuDetailsDeviceResponse details = new MenuDetailsDeviceResponse();
		details.setMenuItem(item);
		details.setCustomName(customName);
		return details;
	}

	@Test
	public void statusTimerShowsTheMachinesStatusOnMenuAndInfoTabs() {
		ClassicMachine machine = connect(0);
		View light = host.current().findViewById(R.id.statusIconFade);

		// The light changes only when a status poll comes back, so the wait is long.
		assertTrue(host.runUntil(() -> drawableOf(light) == R.drawable.status_green_light, 60000));
		assertTrue(machine.received().contains("GET brew_status"));
		// over the status text the header shows the brew phase, 0 while idle
		assertEquals(text(R.string.brew_status_0), ((TextView) ((View) light.getParent().getParent()).findViewById(R.id.tbStatus)).getText().toString());
		host.tap(text(R.string.ab_tab_info));
		// The machine goes unavailable while the info tab shows. The info tab, and then the menu
		// tab's yellow light, must both reflect that.
		machine.setAvailable(false);
		assertTrue(host.texts().toString(), host.runUntil(() -> host.find(text(R.string.machine_unavailable)) != null, 60000));
		host.tap(text(R.string.ab_tab_menu));
		assertTrue(host.runUntil(() -> drawableOf(light) == R.drawable.status_yellow_light, 60000));
	}

	@Test
	public void quickBrewFollowsThePhasesUntilDoneStopsOnStopAndToastsWhenUnavailable() {
		// With customization off, tapping a drink orders it right away and opens the brew screen,
		// which the next steps expect.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("settings_customization_enabled_key", false).commit();
		ClassicMachine machine = connect(0);

		host.tap("Espresso");
		assertTrue(host.runUntil(() -> host.current() instanceof BrewActivity_, 15000));
		Activity brew = host.current();
		// received and receivedText line up index by index, so the body of the first "POST orders"
		// is found through the index of its name. Espresso is ordered as id 1.
		assertTrue(machine.receivedText().get(machine.received().indexOf("POST orders")).contains("<order><id>1</id></order>"));
		assertTrue(host.texts().contains("Espresso"));
		assertEquals(R.drawable.cup_4, drawableOf(brew.findViewById(R.id.menuIcon)));
		// Phase 1 must show first and phase 4 later, each waited for in turn. After that the app
		// returns to the main screen with the machine idle.
		assertTrue(host.texts().toString(), host.runUntil(() -> host.find(text(R.string.brew_status_1)) != null, 60000));
		assertTrue(host.texts().toString(), host.runUntil(() -> host.find(text(R.string.brew_status_4)) != null, 60000));
		assertTrue(host.runUntil(() -> host.current() instanceof FragmentActivity_, 60000));
		assertEquals(ClassicMachine.STATE_IDLE, machine.getState());

		// A long press opens the drink's context menu, where the fast-brew row starts a brew of
		// "Hot Water".
		host.longPress("Hot Water");
		host.tapRow(text(R.string.context_fast_brew));
		assertTrue(host.runUntil(() -> host.current() instanceof BrewActivity_, 15000));
		assertTrue(host.texts().contains("Hot Water"));
		// Stopping returns to the main screen, and the app sends "POST reset", which leaves the
		// machine idle.
		host.tap(text(R.string.brew_stop));
		assertTrue(host.runUntil(() -> host.current() instanceof FragmentActivity_, 15000));
		assertTrue(host.runUntil(() -> machine.received().contains("POST reset"), 15000));
		assertEquals(ClassicMachine.STATE_IDLE, machine.getState());

		// An order placed while the machine is unavailable must show the 503 toast and keep the
		// main screen.
		machine.setAvailable(false);
		host.tap("Espresso");
		assertTrue(host.runUntil(() -> text(R.string.response_status_503).equals(ShadowToast.getTextOfLatestToast()), 15000));
		assertTrue(host.current() instanceof FragmentActivity_);
	}

	@Test
	public void infoTabShowsVersionAndStatusAndCleansAndResets() {
		ClassicMachine machine = connect(0);
		host.tap(text(R.string.ab_tab_info));

		assertTrue(host.texts().contains("Version 1.3.0-beta8 (build 96)"));
		// The system status only appears after a poll answers, hence the long wait.
		assertTrue(host.texts().toString(), host.runUntil(() -> host.find(text(R.string.system_status_0)) != null, 60000));
		host.tap(text(R.string.info_clean));
		assertTrue(host.runUntil(() -> text(R.string.toast_clean_brewer).equals(ShadowToast.getTextOfLatestToast()), 15000));
		host.tap(text(R.string.info_reset));
		assertTrue(host.runUntil(() -> machine.received().contains("POST reset"), 15000));
	}
}
