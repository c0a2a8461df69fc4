package com.alrarix.tools.ide.SystemProfiler.core.filters;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceElement;
import com.alrarix.tools.ide.SystemProfiler.core.TraceEvent;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Hides the elements put into it, and their events; a new filter selects everything.
 */
public class TraceFilter implements ITraceFilterWithData, ITraceFilterApplier {
	public static final String ELEMENT_DATA = "element"; //$NON-NLS-1$

	final Set<Object> fElements = new HashSet<Object>();

	public synchronized boolean select(ITraceElement element) {
		return !fElements.contains(element);
	}

	public synchronized boolean select(TraceEvent event) {
		// An event without an owner is always shown, whatever has been excluded.
		return event.getOwner() == null || !fElements.contains(event.getOwner());
	}

	public synchronized void adjustFilterData(Object[] data, String key, int action, int changeType) {
		// Any key other than "element" throws. Excluding a hidden item, or including a shown one,
		// changes nothing.
		if (!ELEMENT_DATA.equals(key))
			throw new IllegalArgumentException(key);
		if (action == EXCLUDE)
			fElements.addAll(Arrays.asList(data));
		else
			fElements.removeAll(Arrays.asList(data));
	}
}
