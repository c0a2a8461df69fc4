package com.alrarix.tools.ide.SystemProfiler.ui.panes;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceEventProvider;

/**
 * A range of a trace's cycles; the ends may be given in either order.
 */
public class TimeRangeSelection implements ITimeRangeSelection {
	final ITraceEventProvider fProvider;
	final long fStart;
	final long fEnd;

	public TimeRangeSelection(ITraceEventProvider provider, long startCycle, long endCycle) {
		fProvider = provider;
		// Ends are ordered, so a drag to the left gives the same range as one to the right.
		fStart = Math.min(startCycle, endCycle);
		fEnd = Math.max(startCycle, endCycle);
	}

	public long getStartCycle() {
		return fStart;
	}

	public long getEndCycle() {
		return fEnd;
	}
}
