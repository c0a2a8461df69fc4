package com.alrarix.tools.ide.SystemProfiler.ui.panes;

/**
 * A change of a PaneInfo; type holds one of the kinds below.
 */
public class PaneInfoEvent {
	/** The visible range changed. */
	public static final int VISIBLE_RANGE = 0x4;
	/** Element states changed; the subtype tells which. */
	public static final int ELEMENTS = 0x10;
	/** Subtype of ELEMENTS: the selected elements changed. */
	public static final int ELEMENTS_SELECTION = 0x1;
	/** The selected time range changed; the sub-event is a RangeSelectionEvent. */
	public static final int RANGE_SELECTION = 0x20;
	/** The search results changed. */
	public static final int SEARCH = 0x100;
	/** The elements shown changed: a filter or an element name did. */
	public static final int ELEMENT_CONTENT = 0x4000;

	/**
	 * Each kind is its own bit, e.g. ELEMENTS is 0x10 and SEARCH is 0x100, so one mask can test
	 * several kinds.
	 */
	public final int type;
	/**
	 * Zero unless the kind has subtypes, as ELEMENTS does.
	 */
	public final int subtype;
	public final Object subEvent;

	public PaneInfoEvent(int type, int subtype, Object subEvent) {
		this.type = type;
		this.subtype = subtype;
		this.subEvent = subEvent;
	}
}
