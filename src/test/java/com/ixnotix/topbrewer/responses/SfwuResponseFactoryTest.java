/*
 * Checks SfwuResponseFactory.makeResponse, which takes an intent action and a whole SFWU packet
 * and parses the packet's payload. Numbers in the payload are big-endian. Helpers wrap each
 * payload with SFWU.getRequest, so the factory always sees a framed packet rather than bare
 * payload bytes. parse turns int literals into bytes, which keeps the byte tables readable.
 */
package com.ixnotix.topbrewer.responses;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixnotix.topbrewer.entities.MenuItem;
import com.ixnotix.topbrewer.entities.MenuStatus;
import com.ixnotix.topbrewer.entities.Temperatures;
import com.ixnotix.topbrewer.entities.Variant;
import com.ixnotix.topbrewer.sfwu.SFWU;
import com.ixnotix.topbrewer.sfwu.SfwuResponseFactory;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** How SFWU packet payloads (big-endian) become response objects. */
public class SfwuResponseFactoryTest {

	private static final String ACTION = "com.ixnotix.topbrewer.intent.action.";

	private final SfwuResponseFactory factory = new SfwuResponseFactory();

	@Test
	public void menuPayloadListsEachDrinkAfterTheUid() {
		// Byte 0 gives system status 1, and "M1" ends the header. Each drink is an id, a graphic
		// id, a two-byte price, a name length and the name. 0x012C is 300 and 0x0096 is 150, and
		// nothing follows the second drink.
		MenuDeviceResponse r = (MenuDeviceResponse) parse("RESPONSE_MENU",
				1, 2, 2, 'M', '1',
				4, 2, 0x01, 0x2C, 3, 't', 'e', 'a',
				5, 7, 0x00, 0x96, 5, 'l', 'a', 't', 't', 'e');

		assertEquals(1, r.getMenuStatus().getSystemStatus());
		assertEquals("M1", r.getMenu().getUniqueIdentifier());
		List<Object> items = r.getMenu().getMenuItemsAsObjects();
		assertEquals(2, items.size());
		MenuItem second = (MenuItem) items.get(1);
		assertEquals(5, second.getId());
		assertEquals(7, second.getGraphicId());
		assertEquals(150.0, second.getPrice(), 0);
		// The name was sent as "latte" and comes back with an upper-case first letter.
		assertEquals("Latte", second.getName());
	}

	@Test
	public void temperaturesPayloadReadsEachBlockInHundredths() {
		// The leading 0, 2 comes before the two blocks the test expects. In each block, 0x2422 =
		// 9250 gives 92.50 and 0x0834 = 2100 gives 21.00. The block's first byte, 1 or 0, matches
		// isReady, and 0, 6 and 0, 4 are the name lengths.
		TemperaturesDeviceResponse r = (TemperaturesDeviceResponse) parse("RESPONSE_TEMPERATURES",
				0, 2,
				1, 0, 0, 0x24, 0x22, 0, 6, 'b', 'o', 'i', 'l', 'e', 'r',
				0, 0, 0, 0x08, 0x34, 0, 4, 'm', 'i', 'l', 'k');

		assertEquals(2, r.getTemperatures().size());
		Temperatures boiler = r.getTemperatures().get(0);
		Temperatures milk = r.getTemperatures().get(1);
		assertEquals(92.5f, boiler.getTemperature(), 0);
		assertTrue(boiler.isReady());
		assertEquals("milk", milk.getName());
		assertEquals(21.0f, milk.getTemperature(), 0);
		assertFalse(milk.isReady());
	}

	@Test
	public void menuDetailsPayloadReadsIngredientsAndVariants() {
		ByteBuffer b = ByteBuffer.allocate(64);
		// ByteBuffer writes big-endian by default, as SFWU expects. The second byte 4 becomes the
		// database id, and the three ints become minimum 100, nominal 200 and maximum 300.
		b.put((byte) 0).put((byte) 4).put((byte) 2).putInt(100).putInt(200).putInt(300);
		b.put((byte) 1).put((byte) 1).put((byte) 5).put("latte".getBytes());
		b.put((byte) 9).put((byte) 1);
		// The variant's ints are hundredths, so 50, 150 and 250 become 0.5, 1.5 and 2.5. Then 4 is
		// the length of "milk".
		b.put((byte) 3).putInt(50).putInt(150).putInt(250).put((byte) 9).put((byte) 4).put("milk".getBytes());

		// The buffer is trimmed to what was written, so the unused bytes are not read as more
		// payload.
		MenuDetailsDeviceResponse r = (MenuDetailsDeviceResponse) factory.makeResponse(
				ACTION + "RESPONSE_MENU_DETAILS", packet(Arrays.copyOf(b.array(), b.position())));

		assertEquals(4, r.getDatabaseId());
		assertEquals("latte", r.getCustomName());
		MenuItem item = r.getMenuItem();
		assertEquals(100, item.getMinimum());
		assertEquals(200, item.getNominal());
		assertEquals(300, item.getMaximum());
		assertTrue(item.canMakeMultipleCups());
		assertEquals(9, item.getIngredients().get(0).getId());
		Variant milk = item.getIngredients().get(0).getVariants().get(0);
		assertEquals("milk", milk.getName());
		assertEquals(0.5f, milk.getMinimum(), 0);
		assertEquals(1.5f, milk.getNominal(), 0);
		assertEquals(2.5f, milk.getMaximum(), 0);
		assertEquals("ml", milk.getUnit());
	}

	@Test
	public void orderAndCleanStatusByteLooksUpTheHttpStatus() {
		// Status byte 1 maps to 201, and the big-endian 0,0,0,42 gives order id 42.
		OrderDeviceResponse accepted = (OrderDeviceResponse) parse("RESPONSE_ORDER", 1, 0, 0, 0, 42);
		assertEquals(201, accepted.getHeaders().getStatus());
		assertEquals(42, accepted.getOrder().getId());

		// Status byte 4 maps to 503, and without further bytes no order is attached. In the clean
		// answer below, byte 0 maps to 200.
		OrderDeviceResponse busy = (OrderDeviceResponse) parse("RESPONSE_ORDER", 4);
		assertEquals(503, busy.getHeaders().getStatus());
		assertNull(busy.getOrder());

		CleanDeviceResponse cleaned = (CleanDeviceResponse) parse("RESPONSE_CLEAN", 0);
		assertEquals(200, cleaned.getHeaders().getStatus());
	}

	@Test
	public void brewStatusPayloadIsFollowedByTheMenuStatus() {
		// This is the same layout as the BLE API 1 brew test, but here the order id 42 sits
		// big-endian in bytes 5 to 8.
		BrewStatusDeviceResponse r = (BrewStatusDeviceResponse) parse("RESPONSE_BREWING_STATUS",
				3, 0, 1, 5, 2, 0, 0, 0, 42, 0, 0);

		assertEquals(3, r.getBrewStatus().getBrewStatus());
		MenuStatus status = r.getMenuStatus();
		assertTrue(status.isMachineAvailable());
		assertEquals(5, status.getSystemStatus());
		assertEquals(2, status.getErrorId());
		assertEquals(42, status.getOrderId());
	}

	@Test
	public void emptyPayloadOrUnhandledActionGivesNoResponseWhileRawAndRoutablePassThrough() {
		// An empty payload gives null even for the raw action. This factory builds nothing for
		// reset or session.
		assertNull(parse("RESPONSE_MENU"));
		assertNull(parse("RESPONSE_RAW_SFWU"));
		assertNull(parse("RESPONSE_RESET", 0));
		assertNull(parse("RESPONSE_SESSION", 0));

		byte[] raw = packet(new byte[]{7, 8});
		// The raw response keeps the whole packet, header included, not just the payload.
		assertArrayEquals(raw, ((SfwuRawResponse) factory.makeResponse(ACTION + "RESPONSE_RAW_SFWU", raw)).getBytes());
		// A payload byte of 1 reports internet routing as turned on.
		assertTrue(((InternetRoutableDeviceResponse) parse("RESPONSE_CMD_ROUTABLE", 1)).isTurnedOn());
	}

	private IDeviceResponse parse(String action, int... payload) {
		byte[] bytes = new byte[payload.length];
		for (int i = 0; i < payload.length; i++) {
			bytes[i] = (byte) payload[i];
		}
		return factory.makeResponse(ACTION + action, packet(bytes));
	}

	private static byte[] packet(byte[] payload) {
		// The same short value 1 is used for every packet, so only the payload differs between
		// tests.
		return SFWU.getInstance().getRequest((short) 1, payload);
	}
}
