/*
 * Orders the EventStatistics rows of the statistics table by a single column. fSortIndex is a
 * viewer column position, translated through fSortTranslation into a STATS_* id from
 * GeneralStatisticsCountLabelProvider. Numeric columns compare by the sign of a difference, and
 * the name column compares the interpreter's strings. When fReversed is false, these results are
 * negated, so larger values and later names come first; fReversed keeps the raw ascending order.
 * Rows lacking the compared value are placed after rows that have it, whatever fReversed is.
 */
package com.alrarix.tools.ide.SystemProfiler.statistics.general;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceEventProvider;
import com.alrarix.tools.ide.SystemProfiler.core.TraceCodes;
import com.alrarix.tools.ide.SystemProfiler.core.datainterpreter.ITraceEventNameInterpreter;
import com.alrarix.tools.ide.SystemProfiler.statistics.general.GeneralStatisticsGatherer.EventStatistics;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

public class TraceEventCountStatisticViewerSorter extends ViewerSorter {
	boolean fReversed;
	int fSortIndex;
	/**
	 * Optional map from column position to STATS_* id. When it is null or too short for
	 * fSortIndex, the index itself is used as the id.
	 */
	int[] fSortTranslation;
	ITraceEventProvider fEventProvider;
	
	public TraceEventCountStatisticViewerSorter() {
		
	}
	
	public void setEventProvider(ITraceEventProvider provider) {
		fEventProvider = provider;
	}
	
	public void setReversed(boolean reverse) {
		fReversed = reverse;
	}
	public boolean getReversed() {
		return fReversed;
	}
	public void setSortTranslation(int[] translate) {
		fSortTranslation = translate;
	}
	public void setSortIndex(int index) {
		fSortIndex = index;
	}
	public int getSortIndex() {
		return fSortIndex;
	}
	
	public int compare(Viewer viewer, Object e1, Object e2) {
		// Only the first argument's type is checked here. compareEvents casts both arguments and
		// uses ViewerSorter's own ordering if either cast fails.
		if(e1 instanceof EventStatistics) {
			return compareEvents(viewer, e1, e2);
		} else {
			return 0;
		}
	}

	public int compareEvents(Viewer viewer, Object e1, Object e2) {
		EventStatistics stat1, stat2;
		
		try {
			stat1 = (EventStatistics)e1;
			stat2 = (EventStatistics)e2;
		} catch(Exception e) {
			return super.compare(viewer, e1, e2);
		}
		
		int ret = 0;
		int index;
		// For example, with translation {0, 3, 6} and sort index 2, id 6 is used, so rows are
		// compared by total duration.
		if(fSortTranslation != null && fSortIndex < fSortTranslation.length) {
			index = fSortTranslation[fSortIndex];
		} else {
			index = fSortIndex;
		}
		switch(index) {
		case GeneralStatisticsCountLabelProvider.STATS_EVENT_NAME:
			// Without a provider, names cannot be resolved, so all rows tie on this column.
			if(fEventProvider == null) {
				ret = 0;
				break;
			}

			ITraceEventNameInterpreter nameInterpreter = fEventProvider.createTraceEventNameInterpreter(fEventProvider.getEventPropertiesContainer());
			ret = nameInterpreter.getEventString(TraceCodes.getEventClass(stat1.header), TraceCodes.getEventCode(stat1.header)).compareTo(
				  nameInterpreter.getEventString(TraceCodes.getEventClass(stat2.header), TraceCodes.getEventCode(stat2.header)));
			
			ret = fReversed ? ret : -1 * ret;
			break;
		case GeneralStatisticsCountLabelProvider.STATS_EVENT_CALLS:
			long lret;
			// Only the sign of the long difference is kept. Counts 7 and 10 give -3, so ret is -1,
			// which becomes 1 when fReversed is false, placing the 10-call row first.
			lret = stat1.stats.getStartEventCount() - stat2.stats.getStartEventCount();
			ret = lret == 0 ? 0 : (lret < 0 ? -1 : 1);
			ret = fReversed ? ret : -1 * ret;
			break;
		case GeneralStatisticsCountLabelProvider.STATS_EVENT_CALLS_EXIT:
			// When both rows have exit counts they are compared by value. Otherwise a row with an
			// exit count precedes one without, and two rows without tie; the duration cases below
			// follow the same pattern with hasDuration.
			if(stat1.stats.hasExitCount() && stat2.stats.hasExitCount()) {
				lret = stat1.stats.getEndEventCount() - stat2.stats.getEndEventCount();
				ret = lret == 0 ? 0 : (lret < 0 ? -1 : 1);
				ret = fReversed ? ret : -1 * ret;
			} else if(stat1.stats.hasExitCount()) {
				ret = -1;
			} else if(stat2.stats.hasExitCount()) {
				ret = 1;
			} else {
				ret = 0;
			}
			break;
		case GeneralStatisticsCountLabelProvider.STATS_AVG_DURATION:
			if(stat1.stats.hasDuration() && stat2.stats.hasDuration()) {
				// Both averages are cast to long before subtracting, so averages that differ only
				// in their fractions tie.
				lret = (long)stat1.stats.getAvgDuration() - (long)stat2.stats.getAvgDuration();
				ret = lret == 0 ? 0 : (lret < 0 ? -1 : 1);
				ret = fReversed ? ret : -1 * ret;
			} else if(stat1.stats.hasDuration()) {
				ret = -1;
			} else if(stat2.stats.hasDuration()) {
				ret = 1;
			} else {
				ret = 0;
			}
			break;
		case GeneralStatisticsCountLabelProvider.STATS_MAX_DURATION:
			if(stat1.stats.hasDuration() && stat2.stats.hasDuration()) {
				lret = stat1.stats.getMaxDuration() - stat2.stats.getMaxDuration();
				ret = lret == 0 ? 0 : (lret < 0 ? -1 : 1);
				ret = fReversed ? ret : -1 * ret;
			} else if(stat1.stats.hasDuration()) {
				ret = -1;
			} else if(stat2.stats.hasDuration()) {
				ret = 1;
			} else {
				ret = 0;
			}
			break;
		case GeneralStatisticsCountLabelProvider.STATS_MIN_DURATION:
			if(stat1.stats.hasDuration() && stat2.stats.hasDuration()) {
				lret = stat1.stats.getMinDuration() - stat2.stats.getMinDuration();
				ret = lret == 0 ? 0 : (lret < 0 ? -1 : 1);
				ret = fReversed ? ret : -1 * ret;
			} else if(stat1.stats.hasDuration()) {
				ret = -1;
			} else if(stat2.stats.hasDuration()) {
				ret = 1;
			} else {
				ret = 0;
			}
			break;
		case GeneralStatisticsCountLabelProvider.STATS_TOTAL_DURATION:
			if(stat1.stats.hasDuration() && stat2.stats.hasDuration()) {
				lret = stat1.stats.getTotalDuration() - stat2.stats.getTotalDuration();
				ret = lret == 0 ? 0 : (lret < 0 ? -1 : 1);
				ret = fReversed ? ret : -1 * ret;
			} else if(stat1.stats.hasDuration()) {
				ret = -1;
			} else if(stat2.stats.hasDuration()) {
				ret = 1;
			} else {
				ret = 0;
			}
			break;
		// Other ids, such as STATS_OWNER_NAME, make every pair equal and leave the order
		// unchanged.
		default:
			ret = 0;
			break;
		}
		
		return ret;
	}
}
