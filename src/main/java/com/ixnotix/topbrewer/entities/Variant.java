/*
 * Describes one variant read from a Simple XML "v" element, in which all seven elements are
 * required. The graphic id stays private and is exposed only as a built name string. setNominal
 * can change the nominal value after parsing without checking it against the minimum and maximum.
 */
package com.ixnotix.topbrewer.entities;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "v")
public class Variant implements Serializable {

	private static final long serialVersionUID = 7747088511175332945L;

	@Element(name = "va")
	private int _id;

	@Element(name = "n")
	private String _name;

	@Element(name = "gid")
	private int _graphicId;

	@Element(name = "max")
	private float _maximum;

	@Element(name = "nom")
	private float _nominal;

	@Element(name = "min")
	private float _minimum;

	@Element(name = "u")
	private String _unit;

	public int getId() {
		return _id;
	}

	public String getName() {
		return _name;
	}

	private int getGraphicId() {
		return _graphicId;
	}
	
	public String getGraphicName() {
		// For graphic id 7 this returns "ic_customize_7".
		return "ic_customize_" + getGraphicId();
	}

	public float getMinimum() {
		return _minimum;
	}

	public float getNominal() {
		return _nominal;
	}

	public void setNominal(float nominal) {
		this._nominal = nominal;
	}

	public float getMaximum() {
		return _maximum;
	}

	public void setId(int id) {
		this._id = id;
	}

	public void setName(String name) {
		this._name = name;
	}

	public void setGraphicId(int graphicId) {
		this._graphicId = graphicId;
	}

	public void setMinimum(float minimum) {
		this._minimum = minimum;
	}

	public void setMaximum(float maximum) {
		this._maximum = maximum;
	}

	public void setUnit(String unit) {
		this._unit = unit;
	}

	public String getUnit() {
		return _unit;
	}
}
