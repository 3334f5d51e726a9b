/*
 * Holds one named temperature reading that Simple XML fills from XML, along with an optional
 * status.
 */
package com.ixnotix.topbrewer.entities;

import java.io.Serializable;

import org.simpleframework.xml.Element;

public class Temperatures implements Serializable {

	private static final long serialVersionUID = -1543977931509671414L;

	@Element(name = "n")
	private String _name;

	@Element(name = "v")
	private float _temperature;

	/**
	 * When "s" is missing the field keeps its initial 1, so the reading counts as ready; isReady
	 * is true only for the value 1.
	 */
	@Element(name = "s", required = false)
	private int _status = 1;

	public String getName() {
		// Underscores become spaces, so a stored name "boiler_1" is returned as "boiler 1".
		return _name.replace("_", " ");
	}

	public float getTemperature() {
		return _temperature;
	}

	public void setName(String name) {
		this._name = name;
	}

	public void setTemperature(float temperature) {
		this._temperature = temperature;
	}

	public void setStatus(int status) {
		this._status = status;
	}

	public boolean isReady() {
		return _status == 1;
	}
}
