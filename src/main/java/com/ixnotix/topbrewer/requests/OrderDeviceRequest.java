/*
 * Encodes an Order in three ways: as an XML body under body/<class name> built at construction, as
 * a text command, and as an SFWU byte payload for command 196. The XML reflects the constructor's
 * order, while getCmdStr and getSFWUData read the current field, so setOrder affects only those
 * two. For cups and size, the XML omits -1, the text writes 0 for non-positive values, and the
 * bytes omit non-positive values.
 */
package com.ixnotix.topbrewer.requests;

import com.ixnotix.topbrewer.entities.Order;
import com.ixnotix.topbrewer.entities.OrderIngredient;

import java.nio.ByteBuffer;
import java.util.Locale;

import org.w3c.dom.Element;

public class OrderDeviceRequest extends DeviceRequest {
	
	private Order order;

	/**
	 * One byte each for the menu id, the cup count and the leading mask byte.
	 */
	private static final int SFWU_COFFEE_ORDER_CMD_SIZE = 1;
	/**
	 * Bits in the leading mask byte that mark which optional fields follow.
	 */
	private static final byte SFWU_COFFEE_ORDER_CMD_PROVIDED_MASK_MENU_ID = 0x01;
	private static final byte SFWU_COFFEE_ORDER_CMD_PROVIDED_MASK_CUP_COUNT = 0x02;
	private static final byte SFWU_COFFEE_ORDER_CMD_PROVIDED_MASK_CUP_SIZE = 0x04;

	private static final int SFWU_COFFEE_ORDER_INGREDIENT_SIZE = 6;
	// [0] IngID + [1] Variant ID + [2..5] int32, value * 100

	public OrderDeviceRequest(Order order) {
		this.order = order;

		setString("POST", HEADER_METHOD, _header);
		setString("orders", HEADER_PATH, _header);
		
		createBody(order);
	}

	private void createBody(Order order) {
		Element parent = newElement(_root, "body");
		// The element name is the order's simple class name in lower case, for example "order" for
		// Order.
		parent = newElement(parent, order.getClass().getSimpleName()
				.toLowerCase(Locale.ENGLISH));

		setInt(order.getId(), "id", parent);
		if (order.getCups() != -1)
			setInt(order.getCups(), "cups", parent);
		
		if (order.getCupSize() != -1)
			setInt(order.getCupSize(), "size", parent);
		
		if (order.getIngredients().size() > 0) {
			Element ingredients = newElement(parent, "ingredients");
			Element i;
			for (OrderIngredient oi : order.getIngredients()) {
				// Each ingredient gets a fresh i element appended directly, because setString
				// would reuse an existing i.
				i = (Element) ingredients.appendChild(ingredients.getOwnerDocument().createElement("i"));
				setInt(oi.getIngredientId(), "id", i);
				setInt(oi.getVariantId(), "va", i);
				// Written with String.valueOf, so 1.5f becomes "1.5".
				setFloat(oi.getValue(), "v", i);
			}
		}
	}

	public Order getOrder() {
		return order;
	}

	public void setOrder(Order order) {
		this.order = order;
	}

	/**
	 * Format is o|id|cups|size followed by #ingredient|variant|value for each ingredient. For
	 * example, id 3, two cups, size -1 and one ingredient gives o|3|2|0#5|1|1.5.
	 */
	public String getCmdStr() {
		StringBuffer cmd = new StringBuffer();
		// order command
		cmd.append("o");
		cmd.append("|");
		// id
		cmd.append(order.getId());
		cmd.append("|");
		// cup counts
		cmd.append(order.getCups() > 0 ? order.getCups() : 0);
		cmd.append("|");		
		// cup size
		cmd.append(order.getCupSize() > 0 ? order.getCupSize() : 0);
		
		if (order.getIngredients().size() > 0) {
			for (OrderIngredient ingredient : order.getIngredients()) {
				cmd.append("#");				
				cmd.append(ingredient.getIngredientId());
				cmd.append("|");
				cmd.append(ingredient.getVariantId());
				cmd.append("|");
				cmd.append(ingredient.getValue());
			}
		}

		return cmd.toString();
	}

	@Override
	public byte[] getSFWUData() {
		// The first pass sizes the array from the fields present; the second pass writes them from
		// index 1, and index 0 receives the mask last.
		byte byteMaskInfo = 0;
		int orderSizeInBytes = 0;

		int i = 0;

		// Id is tested against -1 while cups and size must be positive, so an id of 0 is still
		// sent.
		if (order.getId() != -1) {
			orderSizeInBytes += SFWU_COFFEE_ORDER_CMD_SIZE;
			byteMaskInfo |= SFWU_COFFEE_ORDER_CMD_PROVIDED_MASK_MENU_ID;
		}
		
		if (order.getCups() > 0) {
			orderSizeInBytes += SFWU_COFFEE_ORDER_CMD_SIZE;
			byteMaskInfo |= SFWU_COFFEE_ORDER_CMD_PROVIDED_MASK_CUP_COUNT;
		}		
		
		if (order.getCupSize() > 0) {
			// Cup size takes four bytes, as a big-endian int of size times 100.
			orderSizeInBytes += 4;
			byteMaskInfo |= SFWU_COFFEE_ORDER_CMD_PROVIDED_MASK_CUP_SIZE;
		}		

		// leading byte for the provided-fields mask
		orderSizeInBytes += SFWU_COFFEE_ORDER_CMD_SIZE;

		// size of ingredients
		orderSizeInBytes += order.getIngredients().size()
				* SFWU_COFFEE_ORDER_INGREDIENT_SIZE;

		// Example: id 3, two cups, size 250 and one ingredient give mask 0x07 and 1+1+1+4+6 = 13
		// bytes.
		byte[] data = new byte[orderSizeInBytes];
		// Index 0 is reserved for the mask, which is written at the end.
		i = 1;

		byte[] buffer;
		
		if (order.getId() != -1) {
			// Id and cups are cast to one byte, so values above 255 wrap.
			data[i++] = (byte) order.getId();
		}
		
		if (order.getCups() > 0) {
			data[i++] = (byte) order.getCups();
		}		
		
		if (order.getCupSize() > 0) {
			// For example, size 250 becomes 25000, which is sent as bytes 00 00 61 A8.
			int size = order.getCupSize() * 100;		
			buffer = ByteBuffer.allocate(4).putInt(size).array();

			data[i++] = buffer[0];
			data[i++] = buffer[1];
			data[i++] = buffer[2];
			data[i++] = buffer[3];			
		}		
		
		for (OrderIngredient ingredient : order.getIngredients()) {
			// Ingredient id
			data[i++] = (byte) ingredient.getIngredientId();

			// Variant id
			data[i++] = (byte) ingredient.getVariantId();

			// Ingredient value
			int value = (int)(ingredient.getValue() * 100);
			// The cast truncates toward zero: 1.5 gives 150 and 0.004 gives 0.
			buffer = ByteBuffer.allocate(4).putInt(value).array();

			data[i++] = buffer[0];
			data[i++] = buffer[1];
			data[i++] = buffer[2];
			data[i++] = buffer[3];
		}

		data[0] = byteMaskInfo;

		return data;
	}

	@Override
	public short getSFWUCommand() {
		return 196;
	}
}
