package com.alrarix.tools.ide.SystemProfiler.core.condition;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceElement;
import com.alrarix.tools.ide.SystemProfiler.core.ITraceEventProvider;
import com.alrarix.tools.ide.SystemProfiler.core.TraceEvent;
import com.alrarix.tools.ide.SystemProfiler.core.filters.ITraceElementFilter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Selects the events of one class and code (-1 for any), optionally only those owned by given
 * elements.
 */
public class TraceEventCondition implements ITraceEventCondition {
	final String fName;
	final Set<ITraceElement> fOwners;
	final int fEventClass;
	final int fEventCode;

	/**
	 * @param owners the owners to match, null or empty for any owner
	 */
	public TraceEventCondition(String name, ITraceElement[] owners, int eventClass, int eventCode) {
		fName = name;
		// Null stands for any owner, so an empty array matches every owner rather than none. The
		// set makes each owner lookup in select a hash lookup.
		fOwners = owners == null || owners.length == 0 ? null : new HashSet<ITraceElement>(Arrays.asList(owners));
		fEventClass = eventClass;
		fEventCode = eventCode;
	}

	public String getConditionName() {
		return fName;
	}

	public int getEventClass() {
		return fEventClass;
	}

	public int getEventCode() {
		return fEventCode;
	}

	/**
	 * Class, code and owner are tested first, and the filter is asked last. An event without an
	 * owner always passes the filter.
	 */
	public boolean select(ITraceEventProvider provider, TraceEvent event, ITraceElementFilter filter) {
		if (fEventClass != -1 && event.getClassId() != fEventClass)
			return false;
		if (fEventCode != -1 && event.getEventId() != fEventCode)
			return false;
		if (fOwners != null && !fOwners.contains(event.getOwner()))
			return false;
		return filter == null || event.getOwner() == null || filter.select(event.getOwner());
	}

	public String toString() {
		return fName;
	}
}
