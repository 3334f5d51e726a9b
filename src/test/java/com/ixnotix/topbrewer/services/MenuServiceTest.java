/*
 * Checks the list MenuService pushes to a registered callback: a favourite stored for machine
 * MENU-RULES comes ahead of the menu received for that machine, and availability codes take drinks
 * off the menu by position. Each test records every pushed list in updates and reads the newest
 * through shown(). The main looper is idled after each service call, so anything the service posts
 * there has reached the callback before a test asserts. The favourite is written to the app's
 * database before each test and deleted after it, because it lives outside the test object.
 */
package com.ixnotix.topbrewer.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.ixnotix.topbrewer.database.DatabaseConnection_;
import com.ixnotix.topbrewer.entities.Menu;
import com.ixnotix.topbrewer.entities.MenuItem;
import com.ixnotix.topbrewer.responses.DrinkAvailabilityDeviceResponse;
import com.ixnotix.topbrewer.responses.MenuDetailsDeviceResponse;
import com.ixnotix.topbrewer.responses.MenuDeviceResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** MenuService's list: this machine's favourites first, then the menu, filtered by availability codes. */
@RunWith(RobolectricTestRunner.class)
public class MenuServiceTest {

	private static final String MACHINE = "MENU-RULES";

	private final Application app = RuntimeEnvironment.getApplication();
	private final MenuService service = MenuService_.getInstance_(app);
	private final List<List<Object>> updates = new ArrayList<>();
	private final MenuDetailsDeviceResponse favourite = new MenuDetailsDeviceResponse();

	@Before
	public void listen() {
		// Runs first so each test starts with no menu and no codes known; the second test relies
		// on the service having nothing to push when only codes have arrived.
		service.clear();
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		// The callback only appends, so updates holds every pushed list in order, and its size
		// shows whether a call pushed anything at all.
		service.registerMenuCallback(screen, updates::add, false);
		favourite.setMenuItem(item(2));
		favourite.setCustomName("Morning");
		// Stored under the identifier that menu() gives each test menu, which is what puts it at
		// the head of that machine's list.
		DatabaseConnection_.getInstance_(app).insertFavorite(MACHINE, favourite);
	}

	@After
	public void forget() {
		DatabaseConnection_.getInstance_(app).deleteFavorite(favourite);
	}

	private static MenuItem item(int id) {
		MenuItem item = new MenuItem();
		item.setId(id);
		item.setName("DRINK " + id);
		return item;
	}

	private void menu(int... ids) {
		List<MenuItem> items = new ArrayList<>();
		for (int id : ids) {
			items.add(item(id));
		}
		Menu menu = new Menu();
		menu.setUniqueIdentifier(MACHINE);
		menu.setMenuItems(items);
		MenuDeviceResponse response = new MenuDeviceResponse();
		response.setMenu(menu);
		service.update(response);
		// Runs whatever is queued on the main looper, so a list handed over there is already in
		// updates when this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void availability(Integer... codes) {
		DrinkAvailabilityDeviceResponse response = new DrinkAvailabilityDeviceResponse();
		List<Byte> bytes = new ArrayList<>();
		// Codes are written as ints for readability and narrowed to bytes; they follow menu-item
		// order, the first code belonging to the first item.
		for (int code : codes) {
			bytes.add((byte) code);
		}
		response.setMenuItemsAvailability(bytes);
		service.updateAvailability(response);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The last list pushed, as "fav:<custom name>" and menu item ids. */
	private List<String> shown() {
		List<String> shown = new ArrayList<>();
		// Only the newest push counts; this throws if nothing has been pushed yet, so call it only
		// where a push is expected.
		for (Object object : updates.get(updates.size() - 1)) {
			shown.add(object instanceof MenuItem ? String.valueOf(((MenuItem) object).getId())
					: "fav:" + ((MenuDetailsDeviceResponse) object).getCustomName());
		}
		return shown;
	}

	@Test
	public void favouritesOfTheMachineComeBeforeItsMenu() {
		menu(1, 2, 3);

		assertEquals(Arrays.asList("fav:Morning", "1", "2", "3"), shown());
	}

	@Test
	public void codesThatCameBeforeTheMenuFilterItByMenuItemOnly() {
		availability(0, 5);
		assertTrue(updates.isEmpty());

		menu(1, 2, 3);

		// code 5 takes drink 2 off; its favourite is not counted or filtered; drink 3 has no code
		assertEquals(Arrays.asList("fav:Morning", "1", "3"), shown());
	}

	@Test
	public void changedCodesFilterTheWholeMenuAgainAndUnchangedOnesPushNothing() {
		menu(1, 2, 3);
		// Code 5 now comes first and takes drink 1 off; the favourite's row is left alone.
		availability(5, 0, 0);
		assertEquals(Arrays.asList("fav:Morning", "2", "3"), shown());
		int pushed = updates.size();

		availability(5, 0, 0);
		assertEquals(pushed, updates.size());

		// All-zero codes bring every drink back, so each filter is worked out from the full menu
		// and not from the last filtered list.
		availability(0, 0, 0);
		assertEquals(Arrays.asList("fav:Morning", "1", "2", "3"), shown());
	}
}
