package com.brarovia.tad.tools.qml.profiler.ui.internal.model.data;

import com.brarovia.tad.tools.qml.javascript.debug.internal.datastructures.JQDeclarativeTraceData;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * Describes one distinct profiled activity, keyed by trace type, location and detailed data, and
 * linked to the events that call it and that it calls.
 */
public final class ProfilerEvent {

	/**
	 * The type of the profiler span with this ProfilerEvent
	 */
	private ProfilerSpanType type;

	/**
	 * The type of the trace data
	 */
	private final JQDeclarativeTraceData.Type typeCode;

	/**
	 * A string representing the child-specific data specified in the trace data
	 */
	private final String detailedData;

	/**
	 * The line extracted from the location data specified in the trace data
	 */
	private final int locationLine;

	/**
	 * The string representing the location data specified in the trace data
	 */
	private final String locationData;

	/**
	 * The index of the event
	 */
	private final int index;

	/**
	 * Set of profiler events that caused this event to start
	 * 
	 * Note that if function A calls function B that itself calls function C
	 * Then function C's span's parent is still function A (its callers is function B though,
	 * and function B's callees is function C).
	 */
	private final Set<ProfilerEvent> callers;

	/**
	 * Set of profiler events caused (directly) by this event
	 * 
	 * Note that if function A calls function B that itself calls function C
	 * Then function C's span's parent is still function A (its callers is function B though,
	 * and function B's callees is function C).
	 */
	private final Set<ProfilerEvent> callees;

	public ProfilerEvent(JQDeclarativeTraceData.Type typeCode, String detailedData, String locationData, int locationLine, int index) {
		// Both sets are hash sets keyed by identity, since equals and hashCode are not overridden,
		// so adding the same event twice keeps one entry.
		this.callers = new HashSet<ProfilerEvent>();
		this.callees = new HashSet<ProfilerEvent>();
		this.typeCode = typeCode;
		this.detailedData = detailedData;
		this.locationData = locationData;
		this.locationLine = locationLine;
		this.index = index;
	}

	/**
	 * Return the type of the associated profiler span
	 * @return the type of the associated profiler span
	 */
	public ProfilerSpanType getType() {
		// Stays null until a ProfilerSpanType is built with this event, because that constructor
		// is the only caller of setType shown.
		return type;
	}
	
	/**
	 * Set the type of this span
	 * @param type the type
	 * 
	 * This function should be called only from the constructor of the new ProfilerSpanType
	 */
	void setType(ProfilerSpanType type) {
		this.type = type;
	}

	/**
	 * Return the type of the trace data
	 * @return the type of the trace data
	 */
	public JQDeclarativeTraceData.Type getTypeCode() {
		return typeCode;
	}
	
	/**
	 * A string representing the child-specific data specified in the trace data
	 * @return a string representing the child-specific data specified in the trace data
	 */
	public String getDetailedData() {
		return detailedData;
	}

	/**
	 * The line extracted from the location data specified in the trace data
	 * @return the line extracted from the location data specified in the trace data
	 */
	public int getLocationLine() {
		return locationLine;
	}
	
	/**
	 * The string representing the location data specified in the trace data
	 * @return The string representing the location data specified in the trace data
	 */
	public String getLocationData() {
		return locationData;
	}
	
	/**
	 * Returns the index of the event
	 * @return the index of the event
	 */
	public int getIndex() {
		return index;
	}
	
	/**
	 * Set of profiler events that caused this event to start
	 * @return the set of profiler events that caused this event to start
	 * 
	 * Note that if function A calls function B that itself calls function C
	 * Then function C's span's parent is still function A (its callers is function B though,
	 * and function B's callees is function C).
	 */
	public Set<ProfilerEvent> getCallers() {
		// Callers get a read-only view that still reflects later addCaller calls.
		return Collections.unmodifiableSet(callers);
	}
	
	/**
	 * Set of profiler events caused (directly) by this event
	 * @return the set of profiler events caused (directly) by this event
	 * 
	 * Note that if function A calls function B that itself calls function C
	 * Then function C's span's parent is still function A (its callers is function B though,
	 * and function B's callees is function C).
	 */
	public Set<ProfilerEvent> getCallees() {
		return Collections.unmodifiableSet(callees);
	}
	
	/**
	 * Only one side of the link is recorded here; the matching addCallee on the caller must be
	 * made separately to keep the graph symmetric.
	 */
	void addCaller(ProfilerEvent caller) {
		this.callers.add(caller);
	}
	
	void addCallee(ProfilerEvent callee) {
		this.callees.add(callee);
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ProfilerEvent[");
		builder.append("type=");
		builder.append(type);
		builder.append(", index=");
		builder.append(index);
		builder.append(", location=");
		builder.append(locationData);
		builder.append(":");
		builder.append(locationLine);
		builder.append(" detailedData=");
		builder.append(detailedData);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Orders by trace type ordinal, then location line, then location string, then detailed data,
	 * so two events compare equal only when all four match. Example: a line 10 event sorts before
	 * a line 12 event of the same type. A null location or detailed data string throws
	 * NullPointerException.
	 */
	public static final Comparator<ProfilerEvent> COMPARATOR = new Comparator<ProfilerEvent>() {
		@Override
		public int compare(ProfilerEvent o1, ProfilerEvent o2) {
			// Ordinals are compared directly, so the enum declaration order decides the type
			// order.
			if (o1.getTypeCode().ordinal() != o2.getTypeCode().ordinal())
				return o1.getTypeCode().ordinal() < o2.getTypeCode().ordinal() ? -1 : 1;
			else if (o1.getLocationLine() != o2.getLocationLine())
				return o1.getLocationLine() < o2.getLocationLine() ? -1 : 1;
			else if (o1.getLocationData().compareTo(o2.getLocationData()) != 0)
				return o1.getLocationData().compareTo(o2.getLocationData());
			else if (o1.getDetailedData().compareTo(o2.getDetailedData()) != 0)
				return o1.getDetailedData().compareTo(o2.getDetailedData());
			else
				return 0;
		}
	};

}
