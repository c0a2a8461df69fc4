/*
 * Loads a saved profiler trace file into a tree of ProfilerTraceSpan rooted at an Invalid-type
 * span. The constructor does all the work. It checks the file header text, validates the file
 * against the bundled XSD, parses it to a DOM, and then runs readProjectName, readEvents and
 * readRanges in that order. The order matters because ranges refer to events by index into
 * spanEventList, which readEvents builds. Progress goes to the monitor, and cancellation surfaces
 * as OperationCanceledException. Callers then read the results through the package getters.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.model;

import com.brarovia.tad.tools.qml.javascript.debug.internal.datastructures.JQDeclarativeTraceData;
import com.brarovia.tad.tools.qml.javascript.debug.internal.datastructures.JQDeclarativeTraceData.Type;
import com.brarovia.tad.tools.qml.profiler.ProfilerTraceSpan;
import com.brarovia.tad.tools.qml.profiler.ui.internal.ProfilerUIPlugin;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.osgi.framework.Bundle;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

class ProfilerDataReader {
	/**
	 * Thrown when the parsed XML has the wrong structure, a wrong version or a bad index.
	 */
	public static class DataFormatException extends Exception {
		private static final long serialVersionUID = 1L;

		public DataFormatException(String message) {
			super(message);
		}
	}
	
	/**
	 * Thrown when the file header does not look like a profiler trace.
	 */
	public static class FileFormatException extends Exception {
		private static final long serialVersionUID = 1L;

		public FileFormatException(String message) {
			super(message);
		}
	}

	/**
	 * Matches a whole "major.minor" string, for example "1.3". "1.3.1" does not match.
	 */
	private static Pattern VERSION_PATTERN = Pattern.compile("(\\d+)\\.(\\d+)");
	/**
	 * Applied to the first lines joined without line breaks, so "." can span what were separate
	 * lines.
	 */
	private static Pattern VALIDATION_PATTERN = Pattern.compile(".*xml.*BBNDK.*<trace.*");

	/**
	 * Event data in the file, looked up by index when building spans.
	 */
	private static class ElementInfo {
		public final String detailedData;
		public final String locationData;
		public final int locationLine;
		public JQDeclarativeTraceData.Type type;

		public ElementInfo(JQDeclarativeTraceData.Type type, String detailedData, String locationData, int lineNum) {
			super();
			this.type = type;
			this.detailedData = detailedData;
			this.locationData = locationData;
			this.locationLine = lineNum;
		}
	}

	private final Document document;
	/**
	 * Slot i holds the event whose index attribute is i. A slot stays null when no event claims
	 * that index.
	 */
	private ArrayList<ElementInfo> spanEventList;
	private ProfilerTraceSpan rootSpan;
	private final IProgressMonitor monitor;
	private String projectName = "";
	private String uiaSelector;
	
	/**
	 * Maps the text of an event's type element to the trace type. Any other text gives a null
	 * type.
	 */
	private final static HashMap<String, Type> typeMap = new HashMap<String, Type>();
	static {
		typeMap.put("Painting", Type.Painting);
		typeMap.put("Compiling", Type.Compiling);
		typeMap.put("Creating", Type.Creating);
		typeMap.put("Binding", Type.Binding);
		typeMap.put("HandlingSignal", Type.HandlingSignal);
	}

	/**
	 * Fails fast on the cheap header check before running schema validation and DOM parsing.
	 */
	ProfilerDataReader(String filename, IProgressMonitor monitor) throws ParserConfigurationException, SAXException,
			IOException, NumberFormatException, DataFormatException, URISyntaxException, FileFormatException {
		this.monitor = monitor;
		if (!isProfileTraceFile(filename)) {
			throw new FileFormatException(Messages.ProfilerDataReader_File_is_not_CSprof_trace);
		}
		validateXML(filename);
		File fXmlFile = new File(filename);
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// do not resolve external DTDs or entities from the trace file
		dbFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		DocumentBuilder dBuilder;
		dBuilder = dbFactory.newDocumentBuilder();
		document = dBuilder.parse(fXmlFile);
		// Merges adjacent text nodes so that getElementValue, which reads only the first child,
		// sees the whole text.
		document.getDocumentElement().normalize();

		readProjectName();
		// Progress is added to the monitor in increments, and each step may abort on cancel.
		worked(50);
		readEvents();
		worked(70);
		worked(90);
		readRanges();
	}

	/**
	 * Adds the amount to the monitor, then throws OperationCanceledException if the user has
	 * cancelled.
	 */
	private void worked(int percent) {
		monitor.worked(percent);
		if (monitor.isCanceled()) {
			throw new OperationCanceledException();
		}
	}

	/**
	 * Reads at most the first five lines, joins them, and requires the whole joined text to match
	 * VALIDATION_PATTERN. A file whose trace element starts later than that is rejected.
	 */
	private boolean isProfileTraceFile(String filename) throws IOException {
		DataInputStream in = null;
		try {
			FileInputStream fstream = new FileInputStream(filename);
			in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;
			StringBuilder builder = new StringBuilder();
			int index = 0;
			while ((strLine = br.readLine()) != null && index < 5) {
				builder.append(strLine);
				index++;
			}
			Matcher matcher = VALIDATION_PATTERN.matcher(builder.toString());
			return matcher.matches();
		} finally {
			// Closing the outer stream also closes the file stream it wraps.
			if (in != null)
				in.close();
		}
	}

	/**
	 * Checks the file against schema/profiler.xsd from this plugin's bundle. A violation comes out
	 * as SAXException.
	 */
	private void validateXML(String filename) throws SAXException, IOException, URISyntaxException {
		SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);

		Bundle bundle = ProfilerUIPlugin.getDefault().getBundle();
		URL fileURL = bundle.getEntry("schema/profiler.xsd");
		Schema schema = factory.newSchema(fileURL);

		Validator validator = schema.newValidator();
		// do not resolve external DTDs or entities from the trace file
		validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		Source source = new StreamSource(filename);
		validator.validate(source);
	}
	
	/**
	 * Accepts only the writer's major version with a minor version at least equal to the writer's.
	 * With 1.3, "1.3" and "1.7" pass, while "1.2" and "2.0" throw.
	 */
	private void checkVersion(String version) throws DataFormatException {
		Matcher matcher = VERSION_PATTERN.matcher(version);
		if (!matcher.matches()) {
			throw new DataFormatException(String.format("Could not parse version '%s'.", version));
		}
		
		int major = Integer.parseInt(matcher.group(1));
		int minor = Integer.parseInt(matcher.group(2));
		if (major != ProfilerDataWriter.VERSION_MAJOR || major == ProfilerDataWriter.VERSION_MAJOR && minor < ProfilerDataWriter.VERSION_MINOR) {
			throw new DataFormatException(String.format(
					"Only versions with major number equal to %d and minor number equal or greater to %d are supported.",
					ProfilerDataWriter.VERSION_MAJOR,
					ProfilerDataWriter.VERSION_MINOR));
		}
	}

	/**
	 * Requires exactly one trace element. Its version attribute is mandatory, while projectName
	 * and uiaSelector fall back to an empty string.
	 */
	private void readProjectName() throws DataFormatException {
		NodeList traces = document.getElementsByTagName("trace");
        if (traces.getLength() != 1) {
        	throw new DataFormatException(String.format("Element 'trace' has to be in one instance only."));
        }
        Element trace = (Element) traces.item(0);
        String version = ProfilerDataReader.getAttributeValue("version", trace);
        checkVersion(version);
        
        this.projectName = ProfilerDataReader.getAttributeValue("projectName", trace, "");
        this.uiaSelector = ProfilerDataReader.getAttributeValue("uiaSelector", trace, "");
	}

	/**
	 * Fills spanEventList from the event elements under the single eventData element. Each event's
	 * index attribute decides its slot, so events may appear in any order.
	 */
	private void readEvents() throws NumberFormatException, DataFormatException {
		NodeList eventDatas = document.getElementsByTagName("eventData");
        if (eventDatas.getLength() != 1) {
        	throw new DataFormatException(String.format("Element 'eventData' has to be in one instance only."));
        }
        
        Element eventData = (Element)eventDatas.item(0);
		
		
		NodeList events = eventData.getElementsByTagName("event");
		// pre create list and set null values
		this.spanEventList = new ArrayList<ProfilerDataReader.ElementInfo>(events.getLength());
		for(int i = 0; i < events.getLength(); i++) {
			spanEventList.add(null);
		}
		for (int temp = 0; temp < events.getLength(); temp++) {
			Node nNode = events.item(temp);
			if (nNode.getNodeType() == Node.ELEMENT_NODE) {
				Element eElement = (Element) nNode;
				// A missing index attribute throws DataFormatException. Non-numeric text throws
				// NumberFormatException.
				int index = Integer.parseInt(ProfilerDataReader.getAttributeValue("index", eElement));
				// The type element is mandatory. Filename, line and details have defaults.
				Type type = typeMap.get(ProfilerDataReader.getElementValue("type", eElement));
				String filename = ProfilerDataReader.getElementValue("filename", eElement, "");
				int line = Integer.parseInt(ProfilerDataReader.getElementValue("line", eElement, "0"));
				String details = ProfilerDataReader.getElementValue("details", eElement, "");
				ElementInfo spanData = new ElementInfo(type, details, filename, line);
				// An index must be below the number of event elements. With 3 events, valid
				// indices are 0 to 2.
				if (index >= events.getLength()) {
					throw new DataFormatException(String.format("Index '%d' out of bounds.", index));
				}
				spanEventList.set(index, spanData);
			}
		}
	}

	/**
	 * Builds the span tree under a fresh rootSpan from the range elements of the single
	 * profilerDataModel element.
	 */
	private void readRanges() throws NumberFormatException, DataFormatException {
		NodeList profilerDataModels = document.getElementsByTagName("profilerDataModel");
        if (profilerDataModels.getLength() != 1) {
        	throw new DataFormatException(String.format("Element 'profilerDataModel'  has to be in one instance only."));
        }
        
        Element profilerDataModel = (Element)profilerDataModels.item(0);
		
		NodeList ranges = profilerDataModel.getElementsByTagName("range");
		rootSpan = new ProfilerTraceSpan(JQDeclarativeTraceData.Type.Invalid);
		for (int temp = 0; temp < ranges.getLength(); temp++) {
			Node nNode = ranges.item(temp);
			// getElementsByTagName returns every nested range. Only direct children are taken
			// here, because readRange recurses into the rest.
			if (nNode.getParentNode() != profilerDataModel) {
				continue;
			}
			readRange(nNode, rootSpan);
		}
	}

	/**
	 * Creates a span for one range, with its event data taken from spanEventList by eventIndex,
	 * and then does the same for each direct child range. Nesting in the XML therefore becomes the
	 * parent chain.
	 */
	private void readRange(Node nNode, ProfilerTraceSpan parent) throws NumberFormatException, DataFormatException {
		if (nNode.getNodeType() != Node.ELEMENT_NODE) {
			return;
		}
		Element eElement = (Element) nNode;
		long startTime = Long.parseLong(ProfilerDataReader.getAttributeValue("startTime", eElement));
		long duration = Long.parseLong(ProfilerDataReader.getAttributeValue("duration", eElement));
		int index = Integer.parseInt(ProfilerDataReader.getAttributeValue("eventIndex", eElement));
		// The check guards only the upper bound. A slot that no event filled is null, so reading
		// its fields would fail.
		if (index >= spanEventList.size()) {
			throw new DataFormatException(String.format("Index '%d' out of bounds.", index));
		}
		ElementInfo spanData = spanEventList.get(index);
		ProfilerTraceSpan span = new ProfilerTraceSpan(spanData.type, parent);
		span.setStartTimeNs(startTime);
		span.setDurationNs(duration);
		span.setDetailData(spanData.detailedData);
		span.setLocationData(spanData.locationData);
		span.setLocationLine(spanData.locationLine);

		NodeList ranges = eElement.getElementsByTagName("range");
		for (int temp = 0; temp < ranges.getLength(); temp++) {
			Node node = ranges.item(temp);
			if (node.getParentNode() != eElement) {
				continue;
			}
			readRange(node, span);
		}
	}

	/**
	 * Returns the text of the first descendant element named tag. An element that is missing, or
	 * present but empty with no child node, throws DataFormatException.
	 */
	private static String getElementValue(String tag, Element element) throws DataFormatException {
		NodeList elements = element.getElementsByTagName(tag);
		if (elements.getLength() == 0) {
			throw new DataFormatException(String.format("Element '%s' could not be found in element '%s'", tag, element.getNodeName()));
		}
		Node node = elements.item(0).getFirstChild();
		if (node == null) {
			throw new DataFormatException(String.format("Element '%s' could not be found in element '%s'", tag, element.getNodeName()));
		}
		String result = node.getNodeValue();
		return result;
	}
	
	/**
	 * Turns any DataFormatException from the strict lookup into the given default.
	 */
	private static String getElementValue(String tag, Element element, String defaultValue) {
		try {
			return getElementValue(tag, element);
		} catch (DataFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Returns the named attribute's value, or throws DataFormatException when the attribute is
	 * absent.
	 */
	private static String getAttributeValue(String tag, Element element) throws DataFormatException {
		NamedNodeMap attrs = element.getAttributes();
		Node node = attrs.getNamedItem(tag);
		if (node == null) {
			throw new DataFormatException(String.format("Attribute '%s' could not be found at element '%s'", tag, element.getNodeName()));
		}
		
		if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
			Attr attr = (Attr) node;
			String result = attr.getNodeValue();
			return result;
		} else {
			throw new DataFormatException(String.format("Attribute '%s' could not be found at element '%s'", tag, element.getNodeName()));
		}
	}

	/**
	 * Same as the strict version, except that a missing attribute yields defaultValue.
	 */
	private static String getAttributeValue(String tag, Element element, String defaultValue) {
		try {
			return getAttributeValue(tag, element);
		} catch (DataFormatException e) {
			return defaultValue;
		}
	}

	String getProjectName() {
		return this.projectName;
	}

	ProfilerTraceSpan getRootSpan() {
		return this.rootSpan;
	}

	String getUiaSelector() {
		return this.uiaSelector;
	}
}
