package com.alrarix.tools.ide.SystemProfiler.core;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Orders trace elements by full name, ignoring case. The full names of the given elements are
 * taken once, since a sort asks for them many times.
 */
public class TraceElementComparator implements Comparator {
	/**
	 * Full names are taken when the comparator is made; a rename after that is not seen for these
	 * elements.
	 */
	final Map<ITraceElement, String> fNames = new HashMap<ITraceElement, String>();
	final boolean fAscending;

	public TraceElementComparator(ITraceElement[] elements, boolean ascending) {
		for (int i = 0; i < elements.length; i++)
			fNames.put(elements[i], elements[i].getFullName());
		fAscending = ascending;
	}

	public int compare(Object o1, Object o2) {
		int r = name((ITraceElement) o1).compareToIgnoreCase(name((ITraceElement) o2));
		return fAscending ? r : -r;
	}

	private String name(ITraceElement e) {
		String n = fNames.get(e);
		// An element not given to the constructor has its full name taken again on every
		// comparison.
		return n != null ? n : e.getFullName();
	}
}
