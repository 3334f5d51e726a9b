/*
 * Checks the three encodings OrderDeviceRequest builds from one Order: the XML request body, the
 * SFWU data together with its command number, and the pipe-separated text command. A plain order
 * and a customised one show which fields each encoding adds.
 */
package com.ixnotix.topbrewer.requests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnotix.topbrewer.entities.Order;
import com.ixnotix.topbrewer.entities.OrderIngredient;

import org.junit.Test;

/** The forms an order travels in: the XML request, the SFWU data (command 196) and the text command. */
public class OrderDeviceRequestTest {

	private static OrderIngredient ingredient(int id, int variant, float value) {
		OrderIngredient ingredient = new OrderIngredient();
		ingredient.setIngredientId(id);
		ingredient.setVariantId(variant);
		ingredient.setValue(value);
		return ingredient;
	}

	@Test
	public void plainOrderCarriesTheDrinkIdOnly() {
		Order order = new Order();
		order.setId(5);

		OrderDeviceRequest request = new OrderDeviceRequest(order);

		assertTrue(request.getXmlString(), request.getXmlString().endsWith("<request><headers><method>POST</method>"
				+ "<path>orders</path></headers><body><order><id>5</id></order></body></request>"));
		// Mask 0x01 is followed only by id 5. In the text command, cups and size are both 0 when
		// unset.
		assertArrayEquals(new byte[]{0x01, 5}, request.getSFWUData());
		assertEquals("o|5|0|0", request.getCmdStr());
	}

	@Test
	public void customisedOrderCarriesCupsSizeAndEachIngredient() {
		Order order = new Order();
		order.setId(5);
		order.setCups(2);
		order.setCupSize(3);
		order.addIngredient(ingredient(1, 2, 1.5f));
		order.addIngredient(ingredient(0, 0, 9.25f));

		// Size 3 times 100 gives 300 = 00 00 01 2C. Value 1.5 gives 150 = 00 00 00 96, and 9.25
		// gives 925 = 00 00 03 9D. Cups 2 takes a single byte.
		OrderDeviceRequest request = new OrderDeviceRequest(order);

		assertTrue(request.getXmlString(), request.getXmlString().endsWith("<body><order><id>5</id><cups>2</cups>"
				+ "<size>3</size><ingredients><i><id>1</id><va>2</va><v>1.5</v></i><i><id>0</id><va>0</va>"
				+ "<v>9.25</v></i></ingredients></order></body></request>"));
		// mask 0x07, id, cups, size * 100 (big-endian), then per ingredient: id, variant, value * 100
		assertArrayEquals(new byte[]{0x07, 5, 2, 0, 0, 0x01, 0x2C, 1, 2, 0, 0, 0, (byte) 0x96, 0, 0, 0, 0, 0x03, (byte) 0x9D},
				request.getSFWUData());
		assertEquals(196, request.getSFWUCommand());
		// Ingredients follow the drink fields, each joined by '#'. Within each part the fields are
		// separated by '|', and the floats are printed as 1.5 and 9.25.
		assertEquals("o|5|2|3#1|2|1.5#0|0|9.25", request.getCmdStr());
	}
}
