/*
 * Reads fields of an application descriptor through the configuration-aware lookups of BaseXml. It
 * also offers static helpers that parse a descriptor into a fresh instance, edit its DOM and write
 * the result to another file. The instance getters need a parsed document, loaded either by the
 * File constructor or by parseXmlFromFile.
 */
package com.alrarix.bbt.xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AppDescriptorXml extends BaseXml {
	public AppDescriptorXml() {
		super();
	}

	public AppDescriptorXml(File file) throws SAXException, IOException {
		parseXmlFromFile(file.getPath());
	}

	/**
	 * Prefers the localized name. When no name element exists, getChildTextLocalizable throws
	 * IllegalArgumentException and filename is used instead, which throws in turn if it is also
	 * absent.
	 */
	public String getName() {
		try {
			return getChildTextLocalizable("name").trim();
		} catch (IllegalArgumentException e) {
			return getChildText("filename").trim();
		}
	}

	public String getFilename() {
		return getChildText("filename");
	}

	public String getVersion() {
		return getChildText("versionNumber");
	}

	public String getApplicationId() {
		return this.getChildText("id");
	}

	/**
	 * Merges the extension XML in args[0] into the descriptor in args[1] and writes foo.xml in the
	 * working directory; exceptions are printed, not rethrown.
	 */
	public static void main(String[] args) {
		try {
			String extXml = args[0];
			String appXml = args[1];
			String outXml = "foo.xml";

			AppDescriptorXml.insertQnxNode(extXml, appXml, outXml);
		} catch (Exception ex) {
			System.out.println(ex);
		}
	}

	/**
	 * Returns "auto" only when autoOrients is exactly "true"; otherwise it returns the aspectRatio
	 * text as written, or null. A missing initialWindow throws from getChild.
	 */
	public String getOrientation() {
		Node win = getChild("initialWindow");
		String value = getChildTextOptional(win, "autoOrients");
		if (value != null && value.equals("true")) {
			return "auto";
		} else {
			value = getChildTextOptional(win, "aspectRatio");
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	public static void insertQnxNode(String extXml, String appXml, String outXml) throws SAXException, IOException,
			FileNotFoundException {
		// A null extXml means nothing to merge, and no output file is written.
		if (extXml == null) {
			return;
		}

		BbtExtensionXml bbtExtensionXml = new BbtExtensionXml(extXml);
		Node node = bbtExtensionXml.getRoot();

		AppDescriptorXml app = AppDescriptorXml.createAppDescriptorXML();
		app.parseXmlFromFile(appXml);

		// The extension root is deep-cloned and adopted because a DOM node from another Document
		// cannot be appended directly. The clone becomes the last child of the descriptor root.
		Node cloneNode = node.cloneNode(true);
		app.doc.adoptNode(cloneNode);
		app.rootNode.appendChild(cloneNode);

		writeXml(app.doc, new File(outXml));

	}

	public static void resetAirRuntime(String appXml, String airVersion, String outXml) throws SAXException, IOException,
			FileNotFoundException {
		AppDescriptorXml app = AppDescriptorXml.createAppDescriptorXML();
		app.parseXmlFromFile(appXml);

		// The root xmlns value is replaced by a fixed namespace prefix followed by airVersion;
		// without an xmlns attribute nothing is written.
		String link = "http://ns.adobe.com/air/application/" + airVersion;

		Node ns = app.rootNode.getAttributes().getNamedItem("xmlns");
		if (ns != null) {
			ns.setNodeValue(link);
			writeXml(app.doc, new File(outXml));
		}

	}

	public String getAirVersion() {
		Node ns = rootNode.getAttributes().getNamedItem("xmlns");
		if (ns != null) {
			String link = ns.getNodeValue();
			// Stripping the prefix is the inverse of resetAirRuntime, so a value ending in 2.7
			// gives "2.7". A value without that prefix comes back whole, and a blank remainder
			// gives null.
			String version = link.replace("http://ns.adobe.com/air/application/", "");
			if (version.trim().length() > 0) {
				return version;
			}
		}
		return null;
	}

	public static void removeNativeExtension(String appXml, String outXml) throws SAXException, IOException,
			FileNotFoundException {
		AppDescriptorXml app = AppDescriptorXml.createAppDescriptorXML();
		app.parseXmlFromFile(appXml);

		// Only the first extensions child of the root is removed, and the output file is written
		// even when there is none.
		Node ext = app.getChildOptional(app.rootNode, "extensions");
		if (ext != null) {
			app.rootNode.removeChild(ext);
		}

		writeXml(app.doc, new File(outXml));
	}

	public String getIcon(int size) {
		try {
			// A maxSize of 0 means a requested size of 0 or less selects nothing, and the method
			// returns null.
			int maxSize = 0;
			Node icon = getChild("icon");
			NodeList childNodes = icon.getChildNodes();
			int len = childNodes.getLength();

			Node bestNode = null;
			for (int i = 0; i < len; i++) {
				Node node = childNodes.item(i);
				String nodeName = node.getNodeName();
				if (nodeName.startsWith("image")) {
					int iconSize = 0;
					try {
						// The size is the text between "image" and the first 'x', so image48x48
						// gives 48. A name with no 'x' or no digits counts as 1, so it wins only
						// when no parsed size fits. Asking for 32 among image29x29 and image48x48
						// picks image29x29. On equal sizes the first one stays, because the
						// comparison is strict.
						iconSize = Integer.parseInt(nodeName.substring(5, nodeName.indexOf('x')));
					} catch (Exception e) {
						iconSize = 1;
					}
					if (iconSize <= size) {
						if (iconSize > maxSize) {
							maxSize = iconSize;
							bestNode = node;
						}
					}
				}
			}

			if (bestNode == null) {
				return null;
			}
			String text = getTextContentLocalizable(bestNode);
			if (text == null) {
				return null;
			}
			return text.trim();
		} catch (IllegalArgumentException e) {
			// No icon in manifest
			return null;
		}
	}

	public String getDescription() {
		String text = this.getChildTextOptionalLocalizable("description");
		if (text == null) {
			return null;
		}
		return text.trim();
	}
	/**
	 * Unlike getDescription, the text is returned untrimmed.
	 */
	public String getCopyright() {
		String text = this.getChildTextOptionalLocalizable("copyright");
		return text;
	}

	public static AppDescriptorXml createAppDescriptorXML() {
		return new AppDescriptorXml();
	}
}
