/*
 * Builds an XML text from the spans of a ProfilerData that fall in a time window, in the layout
 * ProfilerDataReader parses. Each distinct event referenced by those spans is written once with an
 * index, and spans become nested range elements that point back at those indices. Root spans are
 * those whose parent is outside the window. The DOM document is created in the constructor and
 * filled by getXmlForTimeWindow. Progress goes to the monitor, and cancellation throws
 * OperationCanceledException.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.model;

import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerData;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerEvent;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerSpan;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class ProfilerDataWriter {
	/**
	 * Written as "1.3", and the reader accepts the same major with this minor or higher.
	 */
	public static final int VERSION_MAJOR = 1;
	public static final int VERSION_MINOR = 3;

	private final ProfilerData data;
	private final Document document;
	private final IProgressMonitor monitor;
	private final String projectName;
	private final String uiaSelector;

	ProfilerDataWriter(String projectName, String uiaSelector, ProfilerData data, IProgressMonitor monitor)
			throws ParserConfigurationException {
		this.projectName = projectName;
		this.uiaSelector = uiaSelector;
		this.data = data;
		this.monitor = monitor;
		DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
		document = docBuilder.newDocument();
	}

	/**
	 * Events are added before ranges because each range needs its event's index from the returned
	 * map. The v8profiler element is always written with zero total time.
	 */
	String getXmlForTimeWindow(long windowBegin, long windowSize)
			throws TransformerException {
		Comment comment = document.createComment("BBNDK Cascades Profiler data");
		document.appendChild(comment);

		Element trace = document.createElement("trace");
		trace.setAttribute("version", String.format("%d.%d", VERSION_MAJOR, VERSION_MINOR));
		trace.setAttribute("traceStart", "0");
		trace.setAttribute("traceEnd", String.format("%d", this.data.getMaxTimestamp()));
		trace.setAttribute("projectName", this.projectName);
		// The attribute is left out when null, and the reader then treats it as empty.
		if (uiaSelector != null)
			trace.setAttribute("uiaSelector", this.uiaSelector);
		document.appendChild(trace);

		Element eventData = document.createElement("eventData");
		eventData.setAttribute("totalTime", String.format("%d", this.data.getMaxTimestamp()));
		trace.appendChild(eventData);

		worked(1);

		// Copying to a set makes the membership tests in generateRootSpans and addRangeForSpan
		// constant-time.
		Set<ProfilerSpan> spans = new HashSet<ProfilerSpan>(this.data.getSpansForTimeWindow(windowBegin, windowSize));
		Map<ProfilerEvent, Integer> eventMap = addEvents(eventData, spans);

		Element profilerDataModel = document.createElement("profilerDataModel");
		trace.appendChild(profilerDataModel);

		worked(15);

		Set<ProfilerSpan> rootSpans = generateRootSpans(spans);
		addRanges(profilerDataModel, rootSpans, eventMap, spans);

		Element v8profiler = document.createElement("v8profiler");
		v8profiler.setAttribute("totalTime", "0");
		trace.appendChild(v8profiler);

		worked(30);

		TransformerFactory transfac = TransformerFactory.newInstance();
		Transformer trans = transfac.newTransformer();
		trans.setOutputProperty(OutputKeys.INDENT, "yes");

		worked(40);

		StringWriter sw = new StringWriter();
		StreamResult result = new StreamResult(sw);
		DOMSource source = new DOMSource(document);
		trans.transform(source, result);
		String xmlString = sw.toString();

		worked(70);

		return xmlString;
	}

	/**
	 * Walks up from each span while the parent is also in the window. Example: for chain Q>P>C>G
	 * with only P, C and G in the window, every walk stops at P, so the result is {P}.
	 */
	private Set<ProfilerSpan> generateRootSpans(Set<ProfilerSpan> spans) {
		Set<ProfilerSpan> rootSpans = new HashSet<ProfilerSpan>();
		for (ProfilerSpan span : spans) {
			ProfilerSpan root = span;
			while (root.getParent() != null && spans.contains(root.getParent())) {
				root = root.getParent();
			}
			rootSpans.add(root);
		}
		return rootSpans;
	}

	private void worked(int percent) {
		monitor.worked(percent);
		if (monitor.isCanceled()) {
			throw new OperationCanceledException();
		}
	}

	private void addRanges(Element profilerDataModel, Set<ProfilerSpan> rootSpans, Map<ProfilerEvent, Integer> eventMap,
			Set<ProfilerSpan> spans) {
		for (ProfilerSpan span : rootSpans) {
			addRangeForSpan(profilerDataModel, span, eventMap, spans);
		}
	}

	/**
	 * Writes one range and recurses into its children. A child outside the window is skipped
	 * together with its whole subtree.
	 */
	private void addRangeForSpan(Element parentElement, ProfilerSpan span, Map<ProfilerEvent, Integer> eventMap,
			Set<ProfilerSpan> spans) {
		if (!spans.contains(span)) {
			return;
		}

		int eventIndex = eventMap.get(span.getEvent());

		Element range = document.createElement("range");
		range.setAttribute("startTime", String.format("%d", span.getStartTimestamp()));
		range.setAttribute("duration", String.format("%d", span.getDuration()));
		range.setAttribute("eventIndex", String.format("%d", eventIndex));
		parentElement.appendChild(range);

		for (ProfilerSpan child : span.getChildren()) {
			addRangeForSpan(range, child, eventMap, spans);
		}
	}

	/**
	 * Numbers the distinct events 0..n-1 in set iteration order, so the numbering is not stable
	 * between runs. The indices still satisfy the reader's bound check.
	 */
	private Map<ProfilerEvent, Integer> addEvents(Element eventData, Set<ProfilerSpan> spans) {
		int eventIndex = 0;
		Map<ProfilerEvent, Integer> eventMap = new HashMap<ProfilerEvent, Integer>();

		for (ProfilerSpan span : spans) {
			if (!eventMap.containsKey(span.getEvent())) {
				eventMap.put(span.getEvent(), eventIndex++);
			}
		}

		for (ProfilerEvent spanEvent : eventMap.keySet()) {
			Element event = document.createElement("event");
			event.setAttribute("index", String.format("%d", eventMap.get(spanEvent)));

			addChild(event, "displayname", spanEvent.getType().getName());
			addChild(event, "type", spanEvent.getTypeCode().name());
			addChild(event, "filename", spanEvent.getLocationData());
			addChild(event, "line", String.format("%d", spanEvent.getLocationLine()));
			// Column is not tracked, so -1 is written.
			addChild(event, "column", "-1");
			addChild(event, "details", spanEvent.getDetailedData());

			eventData.appendChild(event);
		}
		return eventMap;
	}

	private void addChild(Element parent, String name, String value) {
		Element element = document.createElement(name);
		element.appendChild(document.createTextNode(value));
		parent.appendChild(element);
	}

	/**
	 * The file is opened, and so created or truncated, before the XML is built. The content is
	 * written only if the passed monitor is not cancelled, while the build itself reports to the
	 * constructor's monitor.
	 */
	void saveTimeWindowToFile(String filename, long timeWindowBegin, long timeWindowSize, IProgressMonitor monitor)
			throws IOException, ParserConfigurationException, TransformerException {
		BufferedWriter out = new BufferedWriter(new FileWriter(filename));
		String outstr = getXmlForTimeWindow(timeWindowBegin, timeWindowSize);

		if (!monitor.isCanceled()) {
			monitor.worked(80);

			out.write(outstr);
		}
		out.close();
	}
}
