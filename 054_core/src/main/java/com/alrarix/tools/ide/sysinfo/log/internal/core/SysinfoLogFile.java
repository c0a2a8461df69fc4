package com.alrarix.tools.ide.sysinfo.log.internal.core;

import com.alrarix.tools.ide.sysinfo.log.core.SysinfoLogCorePlugin;
import com.alrarix.tools.ide.target.core.model.DataKey;
import com.alrarix.tools.ide.target.core.model.IDataKeyList;
import com.alrarix.tools.ide.target.core.model.ITargetDataElement;
import com.alrarix.tools.ide.target.core.model.ITargetElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * A system-information log as its file keeps it, in XML. The root element holds the log's
 * attributes (the ATTR_ names below: those its target configuration answers), then one
 * {@code key} element per data key logged, then one {@code sample} per refresh index, oldest
 * first. A sample holds the tree of the elements logged: the system, with the processes key its
 * processes nested in it, with the threads key their threads nested in them; so the children of
 * an element are the elements nested in it. Each element has a {@code data} element per key of
 * its class that it had data for, the value as text of a kind: {@code string}, {@code int},
 * {@code long} or {@code bytes} (numbers separated by spaces). Data of other types is no plain
 * data that a log can keep, and is left out, as is the data of keys that are not persistent.
 */
public final class SysinfoLogFile {

	/**
	 * The log manager lists files by this extension, and LogConfiguration drops it to name a log.
	 */
	public static final String EXTENSION = "sysinfo"; //$NON-NLS-1$

	/** The name of the target the log was taken from. */
	public static final String ATTR_TARGET_NAME = "ATTR_TARGET_NAME"; //$NON-NLS-1$
	/** The name of the launch configuration that wrote the log. */
	public static final String ATTR_LAUNCH_CONFIGURATION = "ATTR_LAUNCH_CONFIGURATION"; //$NON-NLS-1$
	/** The time of the first sample, in milliseconds since the epoch. */
	public static final String ATTR_START_INDEX = "ATTR_START_INDEX"; //$NON-NLS-1$
	/** The time from the first sample to the last, in milliseconds. */
	public static final String ATTR_LOG_DURATION = "ATTR_LOG_DURATION"; //$NON-NLS-1$
	/** "snapshot" or "continous", as the launch configuration names it. */
	public static final String ATTR_LOG_MODE = "ATTR_LOG_MODE"; //$NON-NLS-1$
	/** The time between samples of a continuous log, in seconds. */
	public static final String ATTR_LOG_INTERVAL = "ATTR_LOG_INTERVAL"; //$NON-NLS-1$

	/**
	 * These tag names are the file format; changing one leaves existing logs unreadable.
	 */
	static final String ROOT = "sysinfolog"; //$NON-NLS-1$
	static final String KEY = "key"; //$NON-NLS-1$
	static final String SAMPLE = "sample"; //$NON-NLS-1$
	static final String ELEMENT = "element"; //$NON-NLS-1$
	static final String DATA = "data"; //$NON-NLS-1$

	private final Document document;
	/**
	 * In the order of the key elements. add writes data only for these keys.
	 */
	private final List<DataKey> keys;

	private SysinfoLogFile(Document document, List<DataKey> keys) {
		this.document = document;
		this.keys = keys;
	}

	/** @return a new log of the keys, with no sample */
	public static SysinfoLogFile create(DataKey[] keys) throws CoreException {
		Document document = newBuilder().newDocument();
		Element root = document.createElement(ROOT);
		// The root is appended first so that attributes set later land on it.
		document.appendChild(root);
		for (DataKey key : keys) {
			Element element = document.createElement(KEY);
			// read rebuilds each key from these four attributes, in the same order.
			element.setAttribute("class", key.getKeyClass()); //$NON-NLS-1$
			element.setAttribute("id", key.getId()); //$NON-NLS-1$
			element.setAttribute("type", key.getType()); //$NON-NLS-1$
			element.setAttribute("name", key.getName()); //$NON-NLS-1$
			root.appendChild(element);
		}
		// Copied, so later changes to the caller's array do not change the log.
		return new SysinfoLogFile(document, new ArrayList<>(Arrays.asList(keys)));
	}

	/** @return the log kept in the file */
	public static SysinfoLogFile read(File file) throws CoreException {
		Document document;
		try (InputStream in = new FileInputStream(file)) {
			// newBuilder refuses any DOCTYPE, so such a file fails here as unreadable.
			document = newBuilder().parse(in);
		} catch (IOException | SAXException e) {
			throw error("Cannot read the log " + file + ": " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// A well-formed XML file with any other root is refused.
		if (!ROOT.equals(document.getDocumentElement().getTagName())) {
			throw error(file + " is no system information log", null); //$NON-NLS-1$
		}
		List<DataKey> keys = new ArrayList<>();
		for (Element key : children(document.getDocumentElement(), KEY)) {
			// Keys are rebuilt in file order, whether or not the model knows them.
			keys.add(new DataKey(key.getAttribute("class"), key.getAttribute("id"), key.getAttribute("type"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					key.getAttribute("name"), true)); //$NON-NLS-1$
		}
		return new SysinfoLogFile(document, keys);
	}

	/** @return the attributes of the log in the file, read without its samples */
	static Map<String, String> readAttributes(File file) throws CoreException {
		Map<String, String> result = new LinkedHashMap<>();
		// Streamed, so a large log need not be parsed whole just to read its attributes.
		try (InputStream in = new FileInputStream(file)) {
			XMLInputFactory factory = XMLInputFactory.newFactory();
			// No DTD processing while reading.
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			XMLStreamReader reader = factory.createXMLStreamReader(in);
			try {
				// Moves to the first start tag, the root, whose attributes are the log's.
				reader.nextTag();
				for (int i = 0; i < reader.getAttributeCount(); i++) {
					result.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
				}
			} finally {
				// Closing the reader does not close the stream; the try-with-resources does that.
				reader.close();
			}
		} catch (IOException | XMLStreamException e) {
			throw error("Cannot read the log " + file + ": " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return result;
	}

	public void setAttribute(String name, String value) {
		document.getDocumentElement().setAttribute(name, value);
	}

	/** @return the attribute, or null when the log has none */
	public String getAttribute(String name) {
		Element root = document.getDocumentElement();
		// DOM returns "" for a missing attribute, so it is checked first to tell "missing" from an
		// empty value.
		return root.hasAttribute(name) ? root.getAttribute(name) : null;
	}

	/** @return the keys logged */
	public DataKey[] getKeys() {
		// A copy; the log's key list stays unchanged.
		return keys.toArray(new DataKey[keys.size()]);
	}

	/**
	 * Adds the elements' latest data as a sample at the time: the system's, with the processes key
	 * that of its processes that the filter accepts, with the threads key that of their threads.
	 */
	public void addSample(long time, ITargetDataElement system, Predicate<ITargetDataElement> processes) {
		Element sample = document.createElement(SAMPLE);
		sample.setAttribute("time", Long.toString(time)); //$NON-NLS-1$
		// Appended after earlier samples, which keeps samples oldest first.
		document.getDocumentElement().appendChild(sample);
		Element element = add(sample, system);
		// Processes are nested only with the processes key. Threads are nested only with the
		// threads key, and only inside accepted processes.
		if (keys.contains(IDataKeyList.sysProcesses)) {
			for (ITargetDataElement process : system.getChildren()) {
				if (processes.test(process)) {
					Element processElement = add(element, process);
					if (keys.contains(IDataKeyList.procThreads)) {
						for (ITargetDataElement thread : process.getChildren()) {
							add(processElement, thread);
						}
					}
				}
			}
		}
	}

	private Element add(Element parent, ITargetDataElement element) {
		Element result = document.createElement(ELEMENT);
		// Type, id and name let the reader find or make the matching child element.
		result.setAttribute("type", Integer.toString(element.getType())); //$NON-NLS-1$
		result.setAttribute("id", Integer.toString(element.getID())); //$NON-NLS-1$
		result.setAttribute("name", element.getName()); //$NON-NLS-1$
		parent.appendChild(result);
		for (DataKey key : keys) {
			// Only persistent keys of the element's own class are written. The two child-list keys
			// are not, since the nesting stands for them.
			if (key.isPersistent() && key.getKeyClass().equals(keyClass(element.getType()))
					&& !key.equals(IDataKeyList.sysProcesses) && !key.equals(IDataKeyList.procThreads)) {
				String[] value = encode(element.getData(key));
				// Values of other types are left out.
				if (value != null) {
					Element data = document.createElement(DATA);
					data.setAttribute("key", key.getUniqueIdentifier()); //$NON-NLS-1$
					data.setAttribute("kind", value[0]); //$NON-NLS-1$
					data.setTextContent(value[1]);
					result.appendChild(data);
				}
			}
		}
		return result;
	}

	/** @return the class of the keys of elements of the type */
	static String keyClass(int type) {
		// Any type other than system or process is taken as a thread.
		return type == ITargetElement.TYPE_SYS ? DataKey.CLASS_SYSTEM
				: type == ITargetElement.TYPE_PROC ? DataKey.CLASS_PROCESS : DataKey.CLASS_THREAD;
	}

	/** @return the kind and text of a value a log can keep, or null */
	static String[] encode(Object value) {
		if (value instanceof String) {
			return new String[] { "string", (String) value }; //$NON-NLS-1$
		} else if (value instanceof Integer) {
			return new String[] { "int", value.toString() }; //$NON-NLS-1$
		} else if (value instanceof Long) {
			return new String[] { "long", value.toString() }; //$NON-NLS-1$
		} else if (value instanceof Byte[]) {
			StringBuilder text = new StringBuilder();
			for (Byte b : (Byte[]) value) {
				// A space before every number except the first.
				text.append(text.length() > 0 ? " " : "").append(b); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return new String[] { "bytes", text.toString() }; //$NON-NLS-1$
		}
		return null;
	}

	/** @return the value of a data element */
	static Object decode(Element data) {
		String text = data.getTextContent();
		// "string" and any unknown kind give the text as it is, untrimmed.
		switch (data.getAttribute("kind")) { //$NON-NLS-1$
		case "int": //$NON-NLS-1$
			return Integer.valueOf(text.trim());
		case "long": //$NON-NLS-1$
			return Long.valueOf(text.trim());
		case "bytes": //$NON-NLS-1$
			// Blank text gives an empty array. Runs of whitespace separate numbers, so "1 -2  3"
			// gives {1, -2, 3}. A number outside -128..127 throws NumberFormatException.
			String[] numbers = text.trim().isEmpty() ? new String[0] : text.trim().split("\\s+"); //$NON-NLS-1$
			Byte[] bytes = new Byte[numbers.length];
			for (int i = 0; i < numbers.length; i++) {
				bytes[i] = Byte.valueOf(numbers[i]);
			}
			return bytes;
		default:
			return text;
		}
	}

	/** @return the samples, oldest first */
	List<Element> getSamples() {
		return children(document.getDocumentElement(), SAMPLE);
	}

	/** @return the child elements with the tag */
	static List<Element> children(Element parent, String tag) {
		List<Element> result = new ArrayList<>();
		// Only direct children, in document order; deeper elements with the same tag are not
		// included.
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && ((Element) node).getTagName().equals(tag)) {
				result.add((Element) node);
			}
		}
		return result;
	}

	/** Writes the log to the file. */
	public void write(File file) throws CoreException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// Indented output keeps the file readable by eye; readers trim numbers before parsing.
			transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
			transformer.transform(new DOMSource(document), new StreamResult(file));
		} catch (TransformerException e) {
			throw error("Cannot write the log " + file + ": " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private static javax.xml.parsers.DocumentBuilder newBuilder() throws CoreException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Any DOCTYPE makes parsing fail, so no external entities or DTDs are ever loaded.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
			factory.setExpandEntityReferences(false);
			return factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw error(e.getMessage(), e);
		}
	}

	static CoreException error(String message, Throwable e) {
		// Every error here is an ERROR status of this plug-in, with the cause kept when given.
		return new CoreException(new Status(IStatus.ERROR, SysinfoLogCorePlugin.PLUGIN_ID, message, e));
	}
}
