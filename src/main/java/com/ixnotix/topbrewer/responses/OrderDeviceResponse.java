/*
 * Holds an optional order from the reply body and a status flag that is set in code rather than
 * read from XML.
 */
package com.ixnotix.topbrewer.responses;

import com.ixnotix.topbrewer.entities.Order;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Path;

public class OrderDeviceResponse extends DeviceResponse {

	private static final long serialVersionUID = -816083678549661875L;

	@Element(name = "order", required = false)
	@Path("body")
	private Order _order;

	/**
	 * Package-private and unannotated; the no-arg constructor leaves it false, while the boolean
	 * constructor sets it for replies built without XML.
	 */
	boolean status;

	public OrderDeviceResponse() {
		super();
	}

	public OrderDeviceResponse(boolean status) {
		this.status = status;
	}

	public Order getOrder() {
		return _order;
	}

	public void setOrder(Order order) {
		this._order = order;
	}

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

}
