package com.alrarix.tools.ide.SystemProfiler.ui.editor;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceElement;
import com.alrarix.tools.ide.SystemProfiler.core.ITraceEventProvider;
import com.alrarix.tools.ide.SystemProfiler.ui.panes.ITimeRangeSelection;

/**
 * An editor that shows a trace over time.
 */
public interface ITimelineEditor {
	/**
	 * The trace the editor shows.
	 */
	ITraceEventProvider getEventProvider();

	/** @return the selected range, or null when none is */
	ITimeRangeSelection getSelectedRange();

	void setSelectedRange(ITimeRangeSelection range);

	ITimeRangeSelection getVisibleRange();

	void setVisibleRange(ITimeRangeSelection range);

	ITraceElement[] getSelectedElements();
}
