/*
 * Contract for a request: an SFWU command and byte payload, its XML text, and helpers that write
 * values into child elements.
 */
package com.ixnotix.topbrewer.requests;

import org.w3c.dom.Element;

public interface IDeviceRequest {
	public short getSFWUCommand();
	public byte[] getSFWUData();
	public String getXmlString();
	public Element setInt(int value, String childElement, Element parentElement);
	public Element setFloat(float value, String childElement, Element parentElement);
	public Element setString(String value, String childElement, Element parentElement);
	public Element newElement(Element parentElement, String childElement);
}
