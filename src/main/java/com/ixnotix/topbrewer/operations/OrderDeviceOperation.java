/*
 * Builds an order request from the given Order and names the broadcast action for the reply. The
 * order's XML body is built once, at construction.
 */
package com.ixnotix.topbrewer.operations;

import com.ixnotix.topbrewer.entities.Order;
import com.ixnotix.topbrewer.requests.OrderDeviceRequest;

public class OrderDeviceOperation extends DeviceOperation {
	
	public OrderDeviceOperation(Order order) {
		_request = new OrderDeviceRequest(order);
		_intentAction = "com.ixnotix.topbrewer.intent.action.RESPONSE_ORDER";
	}
	
}
