/*
 * Checks how BLEResponseFactory.createResponseIntent turns a GATT characteristic into an answer
 * intent, where the action is chosen by the characteristic's UUID and the parsed response is
 * stored as a serializable extra. Each test builds a characteristic with notify, passes the API
 * version as text, and reads the response back with reply. Numbers are read little-endian for API
 * version "1" and big-endian for "2", so the looped tests send the same values in both byte orders
 * and expect the same results. A UUID that is unknown or not handled, or a value shorter than its
 * own lengths claim, gives null instead of an intent.
 */
package com.ixnotix.topbrewer.bluetoothlowenergy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;

import com.ixnotix.topbrewer.entities.MenuItem;
import com.ixnotix.topbrewer.entities.MenuStatus;
import com.ixnotix.topbrewer.entities.Variant;
import com.ixnotix.topbrewer.responses.BrewStatusDeviceResponse;
import com.ixnotix.topbrewer.responses.DrinkAvailabilityDeviceResponse;
import com.ixnotix.topbrewer.responses.MenuDetailsDeviceResponse;
import com.ixnotix.topbrewer.responses.MenuDeviceResponse;
import com.ixnotix.topbrewer.responses.MobilePaymentDeviceResponse;
import com.ixnotix.topbrewer.responses.SessionResponse;
import com.ixnotix.topbrewer.responses.SfwuRawResponse;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How characteristic values (little-endian up to API version 1, big-endian above) become answer intents. */
@RunWith(RobolectricTestRunner.class)
public class BLEResponseFactoryTest {

	/**
	 * A UUID that lacks its last four hex digits; each test appends them, and the appended digits
	 * select which answer the factory builds.
	 */
	private static final String BASE = "c0ffee00-2624-46ff-9311-4d708316";
	private static final String ACTION = "com.ixnotix.topbrewer.intent.action.";

	@Test
	public void brewStatusIsFollowedByTheMenuStatus() {
		// Byte 0 is the brew status 3, byte 2 = 1 marks the machine available, and bytes 3 and 4
		// give system status 5 and error id 2. For API version 1 the order id is stored
		// little-endian as 42,0,0,0, while the SFWU test carries the same field big-endian as
		// 0,0,0,42.
		Intent intent = notify(BASE + "0401", "1", bytes(3, 0, 1, 5, 2, 42, 0, 0, 0, 0, 0));

		assertEquals(ACTION + "RESPONSE_BREWING_STATUS", intent.getAction());
		BrewStatusDeviceResponse r = (BrewStatusDeviceResponse) reply(intent);
		assertEquals(3, r.getBrewStatus().getBrewStatus());
		MenuStatus status = r.getMenuStatus();
		assertTrue(status.isMachineAvailable());
		assertEquals(5, status.getSystemStatus());
		assertEquals(2, status.getErrorId());
		assertEquals(42, status.getOrderId());
	}

	@Test
	public void menuPriceByteOrderFollowsTheApiVersion() {
		for (String api : new String[]{"1", "2"}) {
			// 300 is 0x012C, so it is sent as 2C 01 for the little-endian version "1" and as 01 2C
			// for "2".
			byte[] price = api.equals("1") ? bytes(0x2C, 0x01) : bytes(0x01, 0x2C);
			// The 13 bytes are a five-byte header ending in the UID "M1", then one drink: id 4,
			// one further byte, the two price bytes, a name length of 3, and "tea".
			byte[] value = ByteBuffer.allocate(13).put(bytes(1, 2, 1, 'M', '1', 4, 2)).put(price)
					.put(bytes(3, 't', 'e', 'a')).array();

			Intent intent = notify(BASE + "0201", api, value);

			assertEquals(ACTION + "RESPONSE_MENU", intent.getAction());
			MenuDeviceResponse r = (MenuDeviceResponse) reply(intent);
			assertEquals("M1", r.getMenu().getUniqueIdentifier());
			MenuItem tea = (MenuItem) r.getMenu().getMenuItemsAsObjects().get(0);
			assertEquals(4, tea.getId());
			assertEquals(300.0, tea.getPrice(), 0);
			// The name was sent as "tea" and comes back with its first letter upper-cased; the
			// custom name in menu details keeps its case.
			assertEquals("Tea", tea.getName());
		}
	}

	@Test
	public void menuDetailsValuesByteOrderFollowsTheApiVersion() {
		for (String api : new String[]{"1", "2"}) {
			// Switching the buffer's order makes putInt write each int in the byte order the
			// factory expects for that API version.
			ByteBuffer b = ByteBuffer.allocate(64)
					.order(api.equals("1") ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
			// The second byte 4 comes back as the database id, the three ints become minimum 100
			// and maximum 300, and 5 is the length of "latte". The next line adds one ingredient
			// whose variant values 50, 150 and 250 are hundredths, read as 0.5, 1.5 and 2.5,
			// followed by the name length 4 and "milk".
			b.put(bytes(0, 4, 2)).putInt(100).putInt(200).putInt(300).put(bytes(1, 1, 5)).put("latte".getBytes());
			b.put(bytes(9, 1, 3)).putInt(50).putInt(150).putInt(250).put(bytes(9, 4)).put("milk".getBytes());

			// Only the bytes written so far are passed on; the unused tail of the 64-byte buffer
			// would otherwise be parsed as data.
			Intent intent = notify(BASE + "0107", api, Arrays.copyOf(b.array(), b.position()));

			assertEquals(ACTION + "RESPONSE_MENU_DETAILS", intent.getAction());
			MenuDetailsDeviceResponse r = (MenuDetailsDeviceResponse) reply(intent);
			assertEquals(4, r.getDatabaseId());
			assertEquals("latte", r.getCustomName());
			MenuItem item = r.getMenuItem();
			assertEquals(100, item.getMinimum());
			assertEquals(300, item.getMaximum());
			Variant milk = item.getIngredients().get(0).getVariants().get(0);
			assertEquals("milk", milk.getName());
			assertEquals(1.5f, milk.getNominal(), 0);
			assertEquals(2.5f, milk.getMaximum(), 0);
			assertEquals("ml", milk.getUnit());
		}
	}

	@Test
	public void rawSfwuAvailabilityAndSessionPassTheirValueOn() {
		byte[] raw = bytes(0xAA, 1, 2);
		// A raw SFWU characteristic returns its value unchanged, byte for byte.
		assertArrayEquals(raw, ((SfwuRawResponse) reply(notify(BASE + "0330", "1", raw))).getBytes());

		DrinkAvailabilityDeviceResponse availability =
				(DrinkAvailabilityDeviceResponse) reply(notify(BASE + "0403", "1", bytes(1, 0, 1)));
		// Each availability byte becomes one list entry, in the order received.
		assertEquals(Arrays.asList((byte) 1, (byte) 0, (byte) 1), availability.getMenuItemsAvailability());

		// The session answer needs no value; an empty one still reports that a session exists.
		Intent session = notify(BASE + "0503", "1", new byte[0]);
		assertEquals(ACTION + "RESPONSE_SESSION", session.getAction());
		assertTrue(((SessionResponse) reply(session)).hasSession());
	}

	@Test
	public void paymentSystemsReadLoyaltyCountsOnlyWithADomain() {
		// The value is JSON text. The key "1" carries the merchant id, and the loyalty counts are
		// read next to the domain.
		MobilePaymentDeviceResponse full = (MobilePaymentDeviceResponse) reply(notify(BASE + "0303", "1",
				"{\"1\":\"M-7\",\"domain\":\"shop\",\"FirstFree\":2,\"reward\":3}".getBytes()));
		assertEquals("M-7", full.getMerchantID());
		assertEquals("shop", full.getDomain());
		assertEquals(2, full.getFirstIsFreeCount());
		assertEquals(3, full.getRewardRedeemCount());

		MobilePaymentDeviceResponse noDomain = (MobilePaymentDeviceResponse) reply(notify(BASE + "0303", "1",
				"{\"1\":\"M-7\",\"FirstFree\":2}".getBytes()));
		assertEquals("M-7", noDomain.getMerchantID());
		// Without a domain the FirstFree count is ignored and stays 0, while the merchant id is
		// still read.
		assertEquals(0, noDomain.getFirstIsFreeCount());
	}

	@Test
	public void unknownUnhandledOrMalformedValueGivesNoIntent() {
		// These cases cover a suffix the factory does not know, a known-looking suffix that it
		// does not handle, and a UUID outside BASE.
		assertNull(notify(BASE + "9999", "1", bytes(1)));
		assertNull(notify(BASE + "0202", "1", bytes(1)));
		assertNull(notify("00002a25-0000-1000-8000-00805f9b34fb", "1", bytes(1, 2)));
		// the UID length says 9 bytes but only 2 follow
		assertNull(notify(BASE + "0201", "1", bytes(1, 9, 0, 'M', '1')));
	}

	/**
	 * Properties and permissions are irrelevant to parsing, so they are 0. The null context works
	 * for every characteristic used here.
	 */
	private static Intent notify(String uuid, String apiVersion, byte[] value) {
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), 0, 0);
		characteristic.setValue(value);
		return BLEResponseFactory.createResponseIntent(null, characteristic, apiVersion);
	}

	private static Object reply(Intent intent) {
		// This is the extra key under which the factory stores the parsed response.
		return intent.getSerializableExtra("INTENT_EXTRA_IDEVICE_RESPONSE");
	}

	/**
	 * Each int keeps only its low 8 bits, so literals such as 0xAA or 0x2C can be written without
	 * casts; 0xAA is stored as -86.
	 */
	private static byte[] bytes(int... values) {
		byte[] out = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			out[i] = (byte) values[i];
		}
		return out;
	}
}
