/*
 * Holds one machine status reply that Simple XML fills from XML. The system status, availability
 * flag and drink availability string are required elements. Error, order id and uid may be absent,
 * and then keep their Java defaults of 0 or null. Getters expose the parsed values, and setters
 * let code build a status by hand.
 */
package com.ixnotix.topbrewer.entities;

import java.io.Serializable;

import org.simpleframework.xml.Element;

public class MenuStatus implements Serializable {

	private static final long serialVersionUID = -7188546870883488226L;

	@Element(name = "sys_status")
	private int _systemStatus;

	@Element(name = "error", required = false)
	private int _error;

	@Element(name = "oid", required = false)
	private int _orderId;

	@Element(name = "uid", required = false)
	private String _uniqueIdentifier;

	@Element(name = "a")
	private int _machineAvailable;
	
	@Element(name = "drink_avail")
	private String _drinksAvailable;

	public int getSystemStatus() {
		return _systemStatus;
	}

	public int getErrorId() {
		return _error;
	}

	public int getOrderId() {
		return _orderId;
	}

	@Deprecated
	public String getUniqueIdentifier() {
		return _uniqueIdentifier;
	}

	/**
	 * Availability is kept as an int, and only 1 counts as available, so any other value such as 0
	 * or 2 reads as unavailable.
	 */
	public boolean isMachineAvailable() {
		return _machineAvailable == 1;
	}

	public void setSystemStatus(int systemStatus) {
		this._systemStatus = systemStatus;
	}

	public void setError(int error) {
		this._error = error;
	}

	public void setOrderId(int orderId) {
		this._orderId = orderId;
	}

	@Deprecated
	public void setUniqueIdentifier(String uniqueIdentifier) {
		this._uniqueIdentifier = uniqueIdentifier;
	}

	public void setMachineAvailable(int machineAvailable) {
		this._machineAvailable = machineAvailable;
	}
	
	public void setDrinksAvailable(String drinksAvailable) {
        this._drinksAvailable = drinksAvailable;
    }
	
	public String getDrinksAvailable() {
	    return _drinksAvailable;
    }

}
