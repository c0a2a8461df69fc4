/*
 * DOM helpers that parse a stream into a Document, closing the stream in every case. They look up
 * direct children and attributes by name, enforce required or forbidden attributes, and escape
 * text for XML output. Failures surface as exceptions built by QMLCorePlugin.error.
 */
package com.brarovia.tad.tools.qml.core.util;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class XMLUtil {
	public static Document parseAndClose(InputStream inputStream) {
		try {
			DocumentBuilder builder;
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Do not resolve external entities.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				// Entity references stay as nodes rather than being replaced by their content.
				factory.setExpandEntityReferences(false);
				builder = factory.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				throw QMLCorePlugin.error(e);
			}
			
			try {
				return builder.parse(inputStream);
			} catch (SAXException e) {
				throw QMLCorePlugin.error(e);
			} catch (IOException e) {
				throw QMLCorePlugin.error(e);
			}
		} finally {
			// Runs on success and failure alike; if close fails, its error replaces any parse
			// error thrown above.
			try {
				inputStream.close();
			} catch (IOException e) {
				throw QMLCorePlugin.error(e);
			}
		}
	}
	
	/**
	 * Matches only direct children by node name, in document order. A node without children gets
	 * the shared empty list, while one whose children all fail to match gets a new empty
	 * ArrayList.
	 */
	public static List<Node> getChildren(Node parentNode, String childNodeName) {
		NodeList childNodes = parentNode.getChildNodes();
		if (childNodes != null) {
			int childNum = childNodes.getLength();
			if (childNum > 0) {
				List<Node> childList = new ArrayList<Node>(1);
				for (int i = 0; i < childNum; i++) {
					Node childNode = childNodes.item(i);
					if (childNodeName.equals(childNode.getNodeName())) {
						childList.add(childNode);
					}
				}
				return childList;
			}
		}
		return Collections.emptyList();
	}

	public static Node getFirstChild(Node parentNode, String childNodeName) {
		NodeList childNodes = parentNode.getChildNodes();
		if (childNodes != null) {
			for (int i = 0; i < childNodes.getLength(); i++) {
				Node childNode = childNodes.item(i);
				if (childNodeName.equals(childNode.getNodeName())) {
					return childNode;
				}
			}
		}
		return null;
	}

	/**
	 * Non-element nodes have no attribute map, so they give null like a missing attribute; an
	 * empty attribute gives "", not null.
	 */
	public static String getAttributeValue(Node parentNode, String attrName) {
		NamedNodeMap attributes = parentNode.getAttributes();
		if (attributes != null) {
			Node node = attributes.getNamedItem(attrName);
			if (node != null) {
				return node.getNodeValue();
			}
		}
		return null;
	}

	public static String getRequiredAttributeValue(Node parentNode, String attrName) {
		String value = getAttributeValue(parentNode, attrName);
		if (value == null) {
			throw QMLCorePlugin.error("Missing attribute: " + attrName + 
					" on node: " + parentNode.getNodeName());
		}
		return value;
	}

	public static int getRequiredIntAttributeValue(Node parentNode, String attrName) {
		// Integer.parseInt throws NumberFormatException for a value like "12a"; "42" gives 42.
		return Integer.parseInt(getRequiredAttributeValue(parentNode, attrName));
	}

	public static Boolean parseBoolean(String boolValue) {
		// Null stands for an absent value; matching is exact, so "True" or " true" throws.
		if (boolValue == null) {
			return null;
		} else if ("true".equals(boolValue)) {
			return true;
		} else if ("false".equals(boolValue)) {
			return false;
		} else {
			throw QMLCorePlugin.error("Cannot parse boolean value: " + boolValue);
		}
	}

	public static void assertNoAttribute(Node parentNode, String attrName) {
		String value = getAttributeValue(parentNode, attrName);
		// Presence alone fails, even with an empty value.
		if (value != null) {
			throw QMLCorePlugin.error("Unexpected attribute: " + attrName + 
					" on node: " + parentNode.getNodeName());
		}
	}

	/**
	 * Append the given text value to the given string builder, escaping &amp;, &lt;, &gt;
	 * and &quot; as entities and dropping carriage returns.
	 */
	public static void escapeXMLText(StringBuilder builder, String txtValue) {
		// Works one character at a time, so ampersands in entities written here are not escaped
		// again: a<b & "c"\r\n becomes a&lt;b &amp; &quot;c&quot;\n. Apostrophes pass through.
		for (int i = 0; i < txtValue.length(); i++) {
			char ch = txtValue.charAt(i);
			switch (ch) {
			case '&': builder.append("&amp;"); break;
			case '<': builder.append("&lt;"); break;
			case '>': builder.append("&gt;"); break;
			case '"': builder.append("&quot;"); break;
			case '\r': break;
			default:
				builder.append(ch);
				break;
			}
		}
	}
}
