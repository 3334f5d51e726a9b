/*
 * Turns a received SFWU buffer into a typed device response, choosing the parser by the action
 * string. makeResponse asks SFWU to extract the payload and hands it to one parser per action.
 * Each parser walks the payload with a running index, reading fields through SfwuConv, whose
 * multi-byte reads are big-endian, and fills entity objects attached to the response. Text fields
 * are length-prefixed, so each parser advances its index by the length byte it has just read. An
 * empty payload, an unknown action or the reset action all yield null.
 */
package com.ixnotix.topbrewer.sfwu;

import com.ixnotix.topbrewer.bluetoothlowenergy.BLEResponseFactory;
import com.ixnotix.topbrewer.entities.BrewStatus;
import com.ixnotix.topbrewer.entities.Headers;
import com.ixnotix.topbrewer.entities.Ingredient;
import com.ixnotix.topbrewer.entities.Menu;
import com.ixnotix.topbrewer.entities.MenuItem;
import com.ixnotix.topbrewer.entities.MenuStatus;
import com.ixnotix.topbrewer.entities.Order;
import com.ixnotix.topbrewer.entities.Temperatures;
import com.ixnotix.topbrewer.entities.Variant;
import com.ixnotix.topbrewer.responses.BrewStatusDeviceResponse;
import com.ixnotix.topbrewer.responses.CleanDeviceResponse;
import com.ixnotix.topbrewer.responses.IDeviceResponse;
import com.ixnotix.topbrewer.responses.InternetRoutableDeviceResponse;
import com.ixnotix.topbrewer.responses.MenuDetailsDeviceResponse;
import com.ixnotix.topbrewer.responses.MenuDeviceResponse;
import com.ixnotix.topbrewer.responses.OrderDeviceResponse;
import com.ixnotix.topbrewer.responses.ResetDeviceResponse;
import com.ixnotix.topbrewer.responses.SfwuRawResponse;
import com.ixnotix.topbrewer.responses.TemperaturesDeviceResponse;
import com.ixnotix.topbrewer.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class SfwuResponseFactory implements ISfwuResponseFactory {

	private static final String TAG = "SfwuResponseFactory";

	/**
	 * Every branch except raw SFWU parses the extracted payload; the raw branch wraps the original
	 * bytes instead, but it still needs a non-empty extracted payload to be reached.
	 */
	@Override
	public IDeviceResponse makeResponse(String action, byte[] bytes) {

		byte[] data = SFWU.getInstance().extractData(bytes);
		// An empty payload skips every branch, raw SFWU included, and falls through to null.
		if (data.length > 0) {
			if (action.equals("com.ixnotix.topbrewer.intent.action.RESPONSE_MENU")) {
				return createMenuDeviceResponse(data);
			} else if (action.equals("com.ixnotix.topbrewer.intent.action.RESPONSE_TEMPERATURES")) {
				return createTemperaturesDeviceResponse(data);
			} else if (action.equals("com.ixnotix.topbrewer.intent.action.RESPONSE_MENU_DETAILS")) {
				return createMenuDetailsDeviceResponse(data);
			} else if (action.equals("com.ixnotix.topbrewer.intent.action.RESPONSE_CLEAN")) {
				return createCleanDeviceResponse(data);
			} else if (action.equals("com.ixnotix.topbrewer.intent.action.RESPONSE_RESET")) {
				return createResetDeviceResponse(data);
			} else if (action.equals("com.ixnotix.topbrewer.intent.action.RESPONSE_ORDER")) {
				return createOrderDeviceResponse(data);
			} else if (action.equals("com.ixnotix.topbrewer.intent.action.RESPONSE_BREWING_STATUS")) {
				return createBrewStatusDeviceResponse(data);
			} else if (action.equals("com.ixnotix.topbrewer.intent.action.RESPONSE_CMD_ROUTABLE")) {
				return createInternetRouteDeviceResponse(data);
			} else if (action.equals("com.ixnotix.topbrewer.intent.action.RESPONSE_RAW_SFWU")) {
				return createSfwuDeviceResponse(bytes);
			}
		}
		return null;
	}

	/**
	 * Byte offset+0 is never read. For offset 1, as the brew status parser uses it: machine
	 * available is byte 2, system status 3, error 4, order id bytes 5-8, text length 9, and the
	 * text starts at 11. The text is read but not stored, and the value returned is offset plus
	 * text length only.
	 */
	private static int initMenuStatus(MenuStatus menuStatus, byte[] data,
			int offset) {
		menuStatus.setMachineAvailable(SfwuConv.toInt8(data, offset + 0x01));
		menuStatus.setSystemStatus(SfwuConv.toInt8(data, offset + 0x02));
		menuStatus.setError(SfwuConv.toInt8(data, offset + 0x03));
		menuStatus.setOrderId(SfwuConv.toInt32(data, offset + 0x04));
		int textLength = SfwuConv.toInt8(data, offset + 0x08);
		SfwuConv.toInt8(data, offset + 0x09); // unused
		SfwuConv.toString(data, offset + 0x0a, textLength);
		offset += textLength;
		return offset;
	}

	private MenuDeviceResponse createMenuDeviceResponse(byte[] data) {

		MenuDeviceResponse dr = new MenuDeviceResponse();
		Menu menu = new Menu();

		List<MenuItem> menuItems = new ArrayList<>();
		menu.setMenuItems(menuItems);

		dr.setMenu(menu);
		MenuStatus menuStatus = new MenuStatus();
		dr.setMenuStatus(menuStatus);

		// Header layout: system status at byte 0, unique identifier length at 1, item count at 2,
		// and the identifier from byte 3.
		int index = 0;
		menuStatus.setSystemStatus(SfwuConv.toInt8(data, index)); // 0
		int uniqueIdentifierLength = SfwuConv.toInt8(data, index + 1); // 1

		int nbrMenuItems = SfwuConv.toInt8(data, index + 2); // 2
		String uniqueIdentifier = SfwuConv.toString(data, index + 3,
				uniqueIdentifierLength);
		menu.setUniqueIdentifier(uniqueIdentifier);

		Logger.debug(TAG, "MenuDeviceResponse menu : UID = ["
				+ menu.getUniqueIdentifier() + "]");

		// Items start right after the identifier; an identifier length of 4 puts the first item at
		// byte 7.
		index += 3 + uniqueIdentifierLength;

		// Each item is id, graphic id, 16-bit price, name length and name, so it takes 5 plus the
		// name length bytes; a 6-character name starting at byte 7 moves the next item to byte 18.
		for (int i = 0; i < nbrMenuItems; i++) {
			MenuItem menuItem = new MenuItem();
			menuItem.setId(SfwuConv.toInt8(data, index + 0));
			menuItem.setGraphicId(SfwuConv.toInt8(data, index + 1));
			// toInt8 yields 0 past the end of the array, but toInt16 and toInt32 index directly,
			// so a payload shorter than its stated items throws ArrayIndexOutOfBoundsException at
			// reads like this one.
			menuItem.setPrice(SfwuConv.toInt16(data, index + 2));

			int nameLength = SfwuConv.toInt8(data, index + 4);

			menuItem.setName(SfwuConv.toString(data, index + 5, nameLength));
			index += nameLength + 5;

			menuItems.add(menuItem);
		}

		return dr;
	}

	private TemperaturesDeviceResponse createTemperaturesDeviceResponse(
			byte[] data) {
		TemperaturesDeviceResponse dr = new TemperaturesDeviceResponse();
		List<Temperatures> temperatures = new ArrayList<>();
		dr.setTemperatures(temperatures);

		// Byte 0 is not read; byte 1 holds the number of temperature blocks, which start at byte
		// 2.
		int numberOfTemperatures = SfwuConv.toInt8(data, 1);

		int index = 2;
		for (int i = 0; i < numberOfTemperatures; i++) {
			Temperatures temp = new Temperatures();
			// initTemperatures returns the size of the block it read, which moves index to the
			// start of the next block.
			index += initTemperatures(temp, data, index);
			temperatures.add(temp);
		}
		return dr;
	}

	// returns the number of bytes read for one temperature block
	private static int initTemperatures(Temperatures temperature, byte[] data,
			int offset) {
		// Block layout: status at 0, temperature as a 32-bit value in hundredths at 1 (9250 gives
		// 92.5), a skipped byte at 5, name length at 6, and the name from 7; a 5-character name
		// makes a 12-byte block.
		temperature.setStatus(SfwuConv.toInt8(data, offset + 0x00));
		temperature
				.setTemperature(SfwuConv.toInt32(data, offset + 0x01) / 100.0f);
		SfwuConv.toInt8(data, offset + 0x05); // not used
		int textLength = SfwuConv.toInt8(data, offset + 0x06);
		temperature.setName(SfwuConv.toString(data, 0x07 + offset, textLength));
		return textLength + 0x07;
	}

	private MenuDetailsDeviceResponse createMenuDetailsDeviceResponse(
			byte[] data) {
		MenuDetailsDeviceResponse dr = new MenuDetailsDeviceResponse();
		// Fixed header: database id at byte 1, graphics id at 2, 32-bit minimum, nominal and
		// maximum at 3, 7 and 11, cups at 15, ingredient count at 16, name length at 17, and the
		// name from 18, after which the ingredient list begins.
		SfwuConv.toInt8(data, 0); // not used
		int databaseId = SfwuConv.toInt8(data, 1);
		int graphicsId = SfwuConv.toInt8(data, 2);
		int minimum = SfwuConv.toInt32(data, 3);
		int nominal = SfwuConv.toInt32(data, 7);
		int maximum = SfwuConv.toInt32(data, 11);
		int cups = SfwuConv.toInt8(data, 15);
		int nbrIngredients = SfwuConv.toInt8(data, 16);
		int nbrCharacters = SfwuConv.toInt8(data, 17);
		String customName = SfwuConv.toString(data, 18, nbrCharacters);
		int index = 18 + nbrCharacters;

		dr.setCustomName(customName);
		dr.setDatabaseId(databaseId);

		MenuItem menuItem = new MenuItem();
		dr.setMenuItem(menuItem);
		menuItem.setId(databaseId);
		menuItem.setName(customName);
		menuItem.setGraphicId(graphicsId);
		// These menu item limits are stored as read, while the variant limits below are divided by
		// 100.
		menuItem.setMaximum(maximum);
		menuItem.setMinimum(minimum);
		menuItem.setNominal(nominal);
		menuItem.setCanMakeMultipleCups(cups);

		List<Ingredient> ingredients = new ArrayList<>();
		menuItem.setIngredients(ingredients);

		// Each ingredient is its id and variant count, followed by that many variant records.
		for (int i = 0; i < nbrIngredients; i++) {
			Ingredient ingredient = new Ingredient();
			ingredients.add(ingredient);

			int ingredientId = SfwuConv.toInt8(data, index++);
			int nbrVariants = SfwuConv.toInt8(data, index++);

			ingredient.setId(ingredientId);
			// The first variant is preselected, and variant ids are their positions within the
			// ingredient.
			ingredient.setSelectedVariantId(0);

			List<Variant> variants = new ArrayList<>();
			ingredient.setVariants(variants);

			// Each variant takes 15 bytes plus its name: graphic id, three 32-bit limits, unit
			// code, name length and name. A raw nominal of 250 becomes 2.5.
			for (int j = 0; j < nbrVariants; j++) {
				Variant variant = new Variant();
				variants.add(variant);

				int graphicId = SfwuConv.toInt8(data, index++);
				float min = SfwuConv.toInt32(data, index);
				index += 4;
				float nom = SfwuConv.toInt32(data, index);
				index += 4;
				float max = SfwuConv.toInt32(data, index);
				index += 4;
				int unit = SfwuConv.toInt8(data, index++);
				int textLength = SfwuConv.toInt8(data, index++);
				String name = SfwuConv.toString(data, index, textLength);
				index += textLength;

				variant.setId(j);
				variant.setName(name);
				variant.setMaximum(max / 100);
				variant.setMinimum(min / 100);
				variant.setNominal(nom / 100);
				variant.setUnit(BLEResponseFactory.unit2Str(unit));
				variant.setGraphicId(graphicId);
			}
		}
		return dr;
	}

	private CleanDeviceResponse createCleanDeviceResponse(byte[] data) {
		CleanDeviceResponse dr = new CleanDeviceResponse();
		Headers response = new Headers();
		// The first payload byte is used directly as an index into the status lookup table.
		response.setStatus(SFWU.SFWU_COFFEE_HTTP_STATUS_LOOKUP[data[0]]);
		dr.setHeaders(response);
		return dr;
	}

	private ResetDeviceResponse createResetDeviceResponse(byte[] data) {
		Logger.debug("reset");
		// Returns null, so makeResponse also returns null for the reset action.
		return null;
	}

	private OrderDeviceResponse createOrderDeviceResponse(byte[] data) {
		OrderDeviceResponse dr = new OrderDeviceResponse();
		Headers headers = new Headers();
		headers.setStatus(SFWU.SFWU_COFFEE_HTTP_STATUS_LOOKUP[data[0]]);
		dr.setHeaders(headers);
		// The order id is present only when the status byte is followed by four more bytes;
		// otherwise the response carries headers but no order.
		if (data.length >= 5) {
			int orderId = SfwuConv.toInt32(data, 1);
			Order order = new Order();
			order.setId(orderId);
			dr.setOrder(order);
		}
		return dr;
	}

	private BrewStatusDeviceResponse createBrewStatusDeviceResponse(byte[] data) {
		BrewStatusDeviceResponse dr = new BrewStatusDeviceResponse();
		BrewStatus brewStatus = new BrewStatus();
		// Byte 0 is the brew status, and the menu status block is read from offset 1, matching the
		// single byte that initBrewStatus reports consuming.
		initBrewStatus(brewStatus, data);
		dr.setBrewStatus(brewStatus);
		MenuStatus menuStatus = new MenuStatus();

		initMenuStatus(menuStatus, data, 1);
		dr.setMenuStatus(menuStatus);
		return dr;
	}

	private InternetRoutableDeviceResponse createInternetRouteDeviceResponse(
			byte[] data) {
		return new InternetRoutableDeviceResponse(data);
	}

	/**
	 * Receives the bytes as passed to makeResponse, not the extracted payload.
	 */
	private SfwuRawResponse createSfwuDeviceResponse(byte[] data) {
		return new SfwuRawResponse(data);
	}

	/**
	 * Returns the number of bytes consumed, which is always 1.
	 */
	public static int initBrewStatus(BrewStatus brewStatus, byte[] data) {
		brewStatus.setBrewStatus(SfwuConv.toInt8(data, 0));
		return 1;
	}

}
