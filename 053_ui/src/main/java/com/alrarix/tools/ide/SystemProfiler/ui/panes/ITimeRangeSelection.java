package com.alrarix.tools.ide.SystemProfiler.ui.panes;

/** A range of trace cycles, both ends included. */
public interface ITimeRangeSelection {
	/**
	 * Never after the end cycle for a TimeRangeSelection.
	 */
	long getStartCycle();

	long getEndCycle();
}
