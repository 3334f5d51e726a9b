/*
 * Builds a request in two forms. The first is an XML document with a request root and a headers
 * element; subclass constructors fill its empty method and path children. The second is an SFWU
 * command, 0 by default, with empty data; subclasses override both. getXmlString serialises the
 * whole document. The set helpers add a child element or overwrite an existing one, matched by tag
 * name.
 */
package com.ixnotix.topbrewer.requests;

import com.ixnotix.topbrewer.utils.Logger;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DeviceRequest implements IDeviceRequest {

	protected final String HEADER_METHOD = "method";
	protected final String HEADER_PATH = "path";

	private Document _document;
	protected Element _root;
	protected Element _header;

	/**
	 * If the builder fails, the error is only logged and _document, _root and _header stay null.
	 * Later setString calls on a null parent then return null.
	 */
	public DeviceRequest() {
		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			// root elements
			_document = docBuilder.newDocument();
			_root = _document.createElement("request");
			_document.appendChild(_root);

			// header element
			_header = _document.createElement("headers");
			_root.appendChild(_header);

			// method
			Element e = _document.createElement(HEADER_METHOD);
			_header.appendChild(e);
			
			// path
			e = _document.createElement(HEADER_PATH);
			_header.appendChild(e);

		} catch (ParserConfigurationException e) {
			Logger.debug(e.getMessage(), e);
		}
	}

	/**
	 * Transform errors are logged, and whatever text was written so far (possibly none) is
	 * returned.
	 */
	public String getXmlString() {
		StringWriter stringWriter = new StringWriter();
		try {
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			StreamResult result = new StreamResult(stringWriter);

			DOMSource source = new DOMSource(_document);
			transformer.transform(source, result);

		} catch (TransformerConfigurationException e) {
			Logger.debug(e.getMessage(), e);
			
		} catch (TransformerException e) {
			Logger.debug(e.getMessage(), e);
		}

		return stringWriter.toString();
	}

	public Element setInt(int value, String childElement, Element parentElement) {
		return setString(String.valueOf(value), childElement, parentElement);
	}

	public Element setFloat(float value, String childElement,
			Element parentElement) {
		return setString(String.valueOf(value), childElement, parentElement);
	}

	/**
	 * Searches all descendants of the parent for childElement, not only direct children. If one is
	 * found, the first match gets its text replaced and null is returned; otherwise a new child is
	 * appended and returned.
	 */
	public Element setString(String value, String childElement,
			Element parentElement) {
		if (parentElement == null)
			return null;

		NodeList list = parentElement.getElementsByTagName(childElement);
		if (list.getLength() == 0) {
			Element e = _document.createElement(childElement);
			// A null or empty value leaves the new element without text, which is how newElement
			// creates a bare container.
			if (value != null && value.length() > 0)
				e.setTextContent(value);

			parentElement.appendChild(e);

			return e;

		} else
			list.item(0).setTextContent(value);

		// Callers get null on update, so only a newly created element can be used as the parent
		// for further nesting.
		return null;
	}

	/**
	 * Returns null if a descendant with that tag already exists, for example on a second call with
	 * the same name.
	 */
	public Element newElement(Element parentElement, String childElement) {
		return setString(null, childElement, parentElement);
	}

	/**
	 * Requests without their own mapping send command 0.
	 */
	@Override
	public short getSFWUCommand() {
		return 0;
	}

	@Override
	public byte[] getSFWUData() {
		return new byte[]{};
	}
}
