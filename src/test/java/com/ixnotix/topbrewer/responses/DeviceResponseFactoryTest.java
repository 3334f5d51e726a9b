/*
 * Checks DeviceResponseFactory.newInstance, which builds a response from an answer intent. It
 * reads the XML text in DEVICE_RESPONSE for XML_PROTOCOL and the SFWU packet bytes otherwise, with
 * the action choosing the response type. A response already attached under
 * INTENT_EXTRA_IDEVICE_RESPONSE takes priority over both. The protocol type is static in
 * CustomApplication, so the Before method sets XML and the After method sets SFWU again, keeping
 * XML from leaking into later tests.
 */
package com.ixnotix.topbrewer.responses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ixnotix.topbrewer.CustomApplication;
import com.ixnotix.topbrewer.entities.MenuItem;
import com.ixnotix.topbrewer.entities.MenuStatus;
import com.ixnotix.topbrewer.entities.Variant;
import com.ixnotix.topbrewer.sfwu.SFWU;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How an answer intent becomes a response object: XML for classic machines, bytes for SFWU. */
@RunWith(RobolectricTestRunner.class)
public class DeviceResponseFactoryTest {

	private static final String ACTION = "com.ixnotix.topbrewer.intent.action.";

	@Before
	public void xmlProtocol() {
		CustomApplication.setProtocolType(CustomApplication.ProtocolType.XML_PROTOCOL);
	}

	@After
	public void defaultProtocol() {
		CustomApplication.setProtocolType(CustomApplication.ProtocolType.SFWU_PROTOCOL);
	}

	@Test
	public void headerOnlyAnswersCarryTheirStatusIncludingAnError() {
		// Answers with only headers still become their typed responses, and an error status such
		// as 503 is kept rather than rejected.
		IDeviceResponse reset = answer("RESPONSE_RESET", "<response>" + headers(200) + "</response>");
		IDeviceResponse clean = answer("RESPONSE_CLEAN", "<response>" + headers(503) + "</response>");

		assertEquals(200, ((ResetDeviceResponse) reset).getHeaders().getStatus());
		assertEquals(503, ((CleanDeviceResponse) clean).getHeaders().getStatus());
		assertEquals(1, ((CleanDeviceResponse) clean).getHeaders().getHostVersion());
	}

	@Test
	public void menuAnswerListsItsDrinks() {
		// The second drink has no price element and is still listed. An XML menu answer has no
		// menu_status, so getMenuStatus is null.
		MenuDeviceResponse r = (MenuDeviceResponse) answer("RESPONSE_MENU", "<response>" + headers(200)
				+ "<body><menu><uid>M1</uid><menu_items>"
				+ "<i><id>4</id><n>tea</n><gid>2</gid><p>3.5</p></i>"
				+ "<i><id>5</id><n>latte</n><gid>7</gid></i>"
				+ "</menu_items></menu></body></response>");

		assertEquals("M1", r.getMenu().getUniqueIdentifier());
		assertEquals(2, r.getMenu().getMenuItemsAsObjects().size());
		MenuItem tea = (MenuItem) r.getMenu().getMenuItemsAsObjects().get(0);
		assertEquals(4, tea.getId());
		assertEquals(3.5, tea.getPrice(), 0);
		assertNull(r.getMenuStatus());
	}

	@Test
	public void menuDetailsAnswerCarriesIngredientsVariantsAndFavourite() {
		// There are no headers here. isFavorite sits outside the body and is still read, and
		// carafe 1 makes the item able to brew multiple cups.
		MenuDetailsDeviceResponse r = (MenuDetailsDeviceResponse) answer("RESPONSE_MENU_DETAILS", "<response>"
				+ "<body><menu_item><id>4</id><n>latte</n><gid>2</gid><carafe>1</carafe>"
				+ "<min>100</min><nom>200</nom><max>300</max><ingredients><i><id>9</id>"
				+ "<v><va>0</va><n>milk</n><gid>1</gid><max>2.5</max><nom>1.5</nom><min>0.5</min><u>ml</u></v>"
				+ "</i></ingredients></menu_item></body><isFavorite>true</isFavorite></response>");

		assertTrue(r.isFavorite());
		MenuItem item = r.getMenuItem();
		assertEquals(200, item.getNominal());
		assertTrue(item.canMakeMultipleCups());
		assertEquals(9, item.getIngredients().get(0).getId());
		Variant milk = item.getIngredients().get(0).getVariants().get(0);
		assertEquals("milk", milk.getName());
		assertEquals(1.5f, milk.getNominal(), 0);
		assertEquals("ml", milk.getUnit());
	}

	@Test
	public void temperatureBrewAndOrderAnswersReadTheirBodies() {
		TemperaturesDeviceResponse temps = (TemperaturesDeviceResponse) answer("RESPONSE_TEMPERATURES",
				"<response><body><temperatures><temperatures><n>boiler_1</n><v>92.5</v></temperatures>"
				+ "</temperatures></body></response>");
		// The underscore in "boiler_1" comes back as a space.
		assertEquals("boiler 1", temps.getTemperatures().get(0).getName());
		assertEquals(92.5f, temps.getTemperatures().get(0).getTemperature(), 0);

		// Here a=1 makes the machine available, and oid becomes the order id 42.
		BrewStatusDeviceResponse brew = (BrewStatusDeviceResponse) answer("RESPONSE_BREWING_STATUS",
				"<response><body><brew_status><bs>2</bs><eta>30</eta></brew_status>"
				+ "<menu_status><sys_status>1</sys_status><a>1</a><drink_avail>11</drink_avail><oid>42</oid>"
				+ "</menu_status></body></response>");
		assertEquals(2, brew.getBrewStatus().getBrewStatus());
		MenuStatus status = brew.getMenuStatus();
		assertTrue(status.isMachineAvailable());
		assertEquals(42, status.getOrderId());

		OrderDeviceResponse order = (OrderDeviceResponse) answer("RESPONSE_ORDER",
				"<response>" + headers(201) + "<body><order><id>42</id></order></body></response>");
		assertEquals(201, order.getHeaders().getStatus());
		assertEquals(42, order.getOrder().getId());
	}

	@Test
	public void malformedIncompleteOrUnmappedAnswerGivesNull() {
		// These cases cover unclosed XML, a brew status without its menu_status, and an action
		// with no XML mapping; each gives null instead of a partial response.
		assertNull(answer("RESPONSE_MENU", "<response><body><menu>"));
		assertNull(answer("RESPONSE_BREWING_STATUS",
				"<response><body><brew_status><bs>2</bs></brew_status></body></response>"));
		assertNull(answer("RESPONSE_SESSION", "<response>" + headers(200) + "</response>"));
	}

	@Test
	public void attachedReplyWinsAndSfwuProtocolParsesBytes() {
		ResetDeviceResponse attached = new ResetDeviceResponse();
		Intent intent = new Intent(ACTION + "RESPONSE_RESET");
		intent.putExtra("INTENT_EXTRA_IDEVICE_RESPONSE", attached);
		intent.putExtra("DEVICE_RESPONSE", "<response>" + headers(200) + "</response>");
		// The attached object is returned as the same instance, and the XML beside it is ignored.
		assertSame(attached, DeviceResponseFactory.newInstance(intent));

		CustomApplication.setProtocolType(CustomApplication.ProtocolType.SFWU_PROTOCOL);
		Intent sfwu = new Intent(ACTION + "RESPONSE_ORDER");
		// The payload's first byte 2 is a status code that maps to 202, and the big-endian
		// 0,0,0,42 is order id 42.
		sfwu.putExtra("DEVICE_RESPONSE", SFWU.getInstance().getRequest((short) 1, new byte[]{2, 0, 0, 0, 42}));
		OrderDeviceResponse order = (OrderDeviceResponse) DeviceResponseFactory.newInstance(sfwu);
		assertEquals(202, order.getHeaders().getStatus());
		assertEquals(42, order.getOrder().getId());
	}

	/**
	 * Sends the XML under DEVICE_RESPONSE, as a classic machine's answer arrives.
	 */
	private static IDeviceResponse answer(String action, String xml) {
		Intent intent = new Intent(ACTION + action);
		intent.putExtra("DEVICE_RESPONSE", xml);
		return DeviceResponseFactory.newInstance(intent);
	}

	/**
	 * The host version is fixed at 1 here, and only the status varies between tests.
	 */
	private static String headers(int status) {
		return "<headers><host_ver>1</host_ver><status>" + status + "</status></headers>";
	}
}
