/*
 * Checks DatabaseConnection's favourites against a SQLite database under Robolectric.
 * insertFavorite stores a MenuDetailsDeviceResponse under a menu identifier and fills in its
 * database id. getFavorites returns only that identifier's favourites whose drink is still in the
 * menu list passed in. getFavorite, updateFavorite and deleteFavorite all work through that
 * database id, so each test keeps its response objects to look rows up again later.
 */
package com.ixnotix.topbrewer.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixnotix.topbrewer.entities.MenuItem;
import com.ixnotix.topbrewer.responses.MenuDetailsDeviceResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** DatabaseConnection's favourites, kept in SQLite per machine identifier. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

	private DatabaseConnection db;

	@Before
	public void openDatabase() {
		// as DatabaseConnection_ sets it up, on this test's application
		db = new DatabaseConnection();
		// The context has to be in place before init runs.
		db._context = RuntimeEnvironment.getApplication();
		db.init();
	}

	private static MenuItem drink(int id, double price) {
		MenuItem item = new MenuItem();
		item.setId(id);
		item.setName("DRINK " + id);
		item.setPrice(price);
		return item;
	}

	private static MenuDetailsDeviceResponse favourite(int drinkId, String name) {
		MenuDetailsDeviceResponse details = new MenuDetailsDeviceResponse();
		// A stored favourite carries only the drink id and a price of 0; the shown price comes
		// from the menu.
		details.setMenuItem(drink(drinkId, 0));
		details.setCustomName(name);
		return details;
	}

	@Test
	public void favouritesAreListedPerMachineForDrinksStillOnItsMenu() {
		MenuDetailsDeviceResponse mine = favourite(2, "Morning");
		// A successful insert returns true and sets mine's database id, which is compared further
		// down.
		assertTrue(db.insertFavorite("MENU-A", mine));
		db.insertFavorite("MENU-B", favourite(2, "Elsewhere"));
		// Drink 99 is not in the menu built below, so this favourite is stored but never listed.
		db.insertFavorite("MENU-A", favourite(99, "Gone"));

		List<Object> menu = List.of(drink(1, 190), drink(2, 280));
		List<Object> favourites = db.getFavorites(menu, "MENU-A");
		assertEquals(1, favourites.size());
		MenuDetailsDeviceResponse shown = (MenuDetailsDeviceResponse) favourites.get(0);
		assertEquals("Morning", shown.getCustomName());
		assertEquals(mine.getDatabaseId(), shown.getDatabaseId());
		assertTrue(shown.isFavorite());
		// The price is 280, taken from drink 2 in the current menu rather than the 0 that was
		// stored.
		assertEquals(280, shown.getMenuItem().getPrice(), 0);
		// A null menu identifier matches no favourite and gives an empty list.
		assertTrue(db.getFavorites(menu, null).isEmpty());
	}

	@Test
	public void updateRewritesTheStoredFavourite() {
		MenuDetailsDeviceResponse saved = favourite(3, "Coffee");
		db.insertFavorite("MENU-A", saved);
		saved.setCustomName("Big pot");
		saved.getMenuItem().setNumberOfCups(6);
		// The update finds its row by the database id that insertFavorite set on saved.
		assertTrue(db.updateFavorite(saved));

		MenuDetailsDeviceResponse read = db.getFavorite(saved.getDatabaseId());
		assertEquals("Big pot", read.getCustomName());
		assertEquals(6, read.getMenuItem().getNumberOfCups());
	}

	@Test
	public void deleteRemovesThatFavouriteOnce() {
		MenuDetailsDeviceResponse gone = favourite(1, "Short");
		MenuDetailsDeviceResponse kept = favourite(2, "Morning");
		db.insertFavorite("MENU-A", gone);
		db.insertFavorite("MENU-A", kept);

		assertTrue(db.deleteFavorite(gone));
		assertNull(db.getFavorite(gone.getDatabaseId()));
		// The row is already gone, so a second delete reports false.
		assertFalse(db.deleteFavorite(gone));
		assertEquals("Morning", db.getFavorite(kept.getDatabaseId()).getCustomName());
	}

	@Test
	public void detailsThatCannotBeWrittenAreNotSaved() {
		MenuDetailsDeviceResponse empty = new MenuDetailsDeviceResponse();
		// Details without a menu item are refused with false, and no row appears afterwards.
		assertFalse(db.insertFavorite("MENU-A", empty));
		assertTrue(db.getFavorites(List.of(drink(1, 190)), "MENU-A").isEmpty());
	}
}
