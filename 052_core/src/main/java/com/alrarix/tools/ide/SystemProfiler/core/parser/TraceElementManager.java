package com.alrarix.tools.ide.SystemProfiler.core.parser;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceElement;

import java.util.ArrayList;
import java.util.List;

/**
 * All elements of a trace, in the order they became known.
 */
public class TraceElementManager {
	final List<ITraceElement> fElements = new ArrayList<ITraceElement>();

	public synchronized void addElement(ITraceElement element) {
		fElements.add(element);
	}

	/**
	 * Returns a copy, so a caller can keep it while elements are still being added.
	 */
	public synchronized ITraceElement[] getAllElements() {
		return fElements.toArray(new ITraceElement[fElements.size()]);
	}

	/** The elements without a parent. */
	public synchronized ITraceElement[] getRootElements() {
		// Scans every element on each call. The roots keep the order in which the elements became
		// known.
		List<ITraceElement> roots = new ArrayList<ITraceElement>();
		for (ITraceElement e : fElements) {
			if (e.getParent() == null)
				roots.add(e);
		}
		return roots.toArray(new ITraceElement[roots.size()]);
	}
}
