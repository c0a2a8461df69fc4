/*
 * Supplies the text and icons for a statistics table whose rows are EventStatistics objects. Each
 * visible column position is mapped through fSelectedColumns to one of the STATS_* ids, and that
 * id decides what the cell shows. Event names come from the event provider's name interpreter, and
 * counts are printed in decimal. Durations go through makeTimeString, which converts cycles to
 * nanoseconds when a provider is set. prepareForExport and resetAfterExport work as a pair: the
 * first switches time formatting off and returns the previous setting, and the second restores it.
 */
package com.alrarix.tools.ide.SystemProfiler.statistics.general;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceEventProvider;
import com.alrarix.tools.ide.SystemProfiler.core.TraceCodes;
import com.alrarix.tools.ide.SystemProfiler.core.TraceEvent;
import com.alrarix.tools.ide.SystemProfiler.core.TraceUtil;
import com.alrarix.tools.ide.SystemProfiler.core.datainterpreter.ITraceEventNameInterpreter;
import com.alrarix.tools.ide.SystemProfiler.statistics.general.GeneralStatisticsGatherer.EventStatistics;
import com.alrarix.tools.ide.SystemProfiler.ui.IExportableLabelProvider;
import com.alrarix.tools.ide.SystemProfiler.ui.TraceEventLabelProvider;
import com.alrarix.tools.utils.Fmt;
import com.alrarix.tools.utils.TimeFmt;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class GeneralStatisticsCountLabelProvider extends LabelProvider implements ITableLabelProvider, IExportableLabelProvider {
	/**
	 * The STATS_* values are positions in fColumnTitles and are also the values stored in
	 * fSelectedColumns. The sorter in this package switches on the same constants.
	 */
	public static final int STATS_EVENT_NAME = 0;
	public static final int STATS_EVENT_CALLS = 1;
	public static final int STATS_EVENT_CALLS_EXIT = 2;
	public static final int STATS_AVG_DURATION = 3;
	public static final int STATS_MAX_DURATION = 4;
	public static final int STATS_MIN_DURATION = 5;
	public static final int STATS_TOTAL_DURATION = 6;
	public static final int STATS_OWNER_NAME = 7;

	
	static final String[] fColumnTitles = {
		"Event",
		"Calls",
		"Exit Calls",
		"Avg Duration",
		"Max Duration",
		"Min Duration",
		"Total Duration",
		"Owner",
	};

	/**
	 * Maps each visible column position to a STATS_* id. It is never null after construction,
	 * because a null argument becomes an empty array, and an empty array makes every cell blank.
	 */
	int[] fSelectedColumns;
	
	ITraceEventProvider fEventProvider;
	/**
	 * When true, durations are shown through TimeFmt. When false, they are shown as plain
	 * nanosecond counts, which is the form export switches to.
	 */
	boolean fTimeFormatted = true;
	
	public GeneralStatisticsCountLabelProvider(int[] selectedColumns) {
		if(selectedColumns != null) {
			fSelectedColumns = selectedColumns;
		} else {
			fSelectedColumns = new int[0];
		}
	}
	
	public void setEventProvider(ITraceEventProvider eventProvider) {
		fEventProvider = eventProvider;
	}
	public void setTimeDisplayFormatted(boolean timeFormatted) {
		fTimeFormatted =  timeFormatted;
	}
	public boolean getTimeDisplayFormatted() {
		return fTimeFormatted;
	}
	
	public String[] getColumnTitles() {
		return getColumnTitles(fSelectedColumns);
	}
	
	/**
	 * Ids past the end of fColumnTitles get a generic title, so id 9 gives "Item 9". A null array
	 * gives an empty result.
	 */
	public static String[] getColumnTitles(int[] selectedColumns) {
		String[] ret = new String[selectedColumns != null ? selectedColumns.length : 0];
		
		for(int i = 0; i < ret.length; i++) {
			if(selectedColumns[i] < fColumnTitles.length) {
				ret[i] = fColumnTitles[selectedColumns[i]];
			} else {
				ret[i] = "Item " + selectedColumns[i];
			}
		}
		
		return ret;
	}

	public String getColumnText(Object element, int columnIndex) {
		EventStatistics stats;
		
		// Elements that are not EventStatistics give an empty cell instead of an exception.
		try {
			stats = (EventStatistics)element;
		} catch(Exception e) {
			return "";
		}
		
		// columnIndex arrives as the viewer's column position and is replaced below by the STATS_*
		// id.
		if(columnIndex >= fSelectedColumns.length) {
			return "";
		}

		columnIndex = fSelectedColumns[columnIndex];
		
		switch(columnIndex) {
		case STATS_EVENT_NAME:
			// Pseudo headers for the real process running/ready statistics
			if(stats.header == -3) {
				return "Process Running (Real)";
			} 
			if(stats.header == -4) {
				return "Process Ready (Real)";
			}
			// A real header is split into class and code by TraceCodes and named by an interpreter
			// created anew on every call. This path needs fEventProvider to be set, while
			// makeTimeString copes with it being null.
			ITraceEventNameInterpreter nameInterpreter = fEventProvider.createTraceEventNameInterpreter(fEventProvider.getEventPropertiesContainer());
			return nameInterpreter.getEventString(TraceCodes.getEventClass(stats.header), TraceCodes.getEventCode(stats.header));
		case STATS_EVENT_CALLS:
			return Long.toString(stats.stats.getStartEventCount());
		case STATS_EVENT_CALLS_EXIT:
			// The exit count and the durations appear only when the stats record has them.
			// Otherwise the break falls through to the empty string at the end.
			if(stats.stats.hasExitCount()) {
				return Long.toString(stats.stats.getEndEventCount());
			}
			break;
		case STATS_AVG_DURATION:
			if(stats.stats.hasDuration()) {
				// The average is cast to long before conversion, so any fraction is dropped.
				return makeTimeString((long)stats.stats.getAvgDuration(), fTimeFormatted);
			}
			break;
		case STATS_MAX_DURATION:
			if(stats.stats.hasDuration()) {
				return makeTimeString(stats.stats.getMaxDuration(), fTimeFormatted);
			}
			break;
		case STATS_MIN_DURATION:
			if(stats.stats.hasDuration()) {
				return makeTimeString(stats.stats.getMinDuration(), fTimeFormatted);
			}
			break;
		case STATS_TOTAL_DURATION:
			if(stats.stats.hasDuration()) {
				return makeTimeString(stats.stats.getTotalDuration(), fTimeFormatted);
			}
			break;
		// Ids with no case here, STATS_OWNER_NAME among them, show "??".
		default:
			return "??";
		}
		return "";
	}

	protected String makeTimeString(long time, boolean formatted) {
		// Without an event provider, no cycle-to-time conversion is possible, so the raw value is
		// shown in hex.
		if(fEventProvider == null) {
			return Fmt.toHex(8, time);
		}
		
		long ns = TraceUtil.cycle2ns(time, fEventProvider, false);
		return formatted ? TimeFmt.toString(ns) : Long.toString(ns);
	}
	
	public Image getColumnImage(Object element, int columnIndex) {
		EventStatistics stats;
		
		try {
			stats = (EventStatistics)element;
		} catch(Exception e) {
			return null;
		}
		
		if(columnIndex >= fSelectedColumns.length) {
			return null;
		}

		columnIndex = fSelectedColumns[columnIndex];
		
		
		// Only the event-name column gets an icon. The pseudo headers -3 and -4 are swapped for
		// real headers built by TraceCodes.makeEventHeader so that they borrow an event icon,
		// while the CPU is still read from the original stats.header.
		if(columnIndex == STATS_EVENT_NAME) {
			int header = stats.header;
			if(stats.header == -4) {
				header = TraceCodes.makeEventHeader(4, 2);
			} else if(stats.header == -3) {
				header = TraceCodes.makeEventHeader(4, 1);			
			}
			
			// A throwaway TraceEvent carrying only class, code and CPU is built so that
			// TraceEventLabelProvider.getEventImage can choose its icon.
			TraceEvent ev = new TraceEvent(TraceCodes.getEventClass(header), TraceCodes.getEventCode(header), TraceCodes.getCPU(stats.header), -1, -1, null, true, null, fEventProvider);
			return TraceEventLabelProvider.getEventImage(ev, 5);
		}
		return null;
	}

	/**
	 * Returns the previous flag boxed, which is the form resetAfterExport expects; passing it any
	 * other object makes its cast fail.
	 */
	public Object prepareForExport() {
		Boolean ret = new Boolean(getTimeDisplayFormatted());
		setTimeDisplayFormatted(false);
		return ret;
	}

	public void resetAfterExport(Object originalSetting) {
		setTimeDisplayFormatted(((Boolean)originalSetting).booleanValue());
	}
}
