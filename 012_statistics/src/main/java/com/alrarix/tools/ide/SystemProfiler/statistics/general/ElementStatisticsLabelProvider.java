/*
 * Supplies the table cell text for trace elements, one row per element, with a column for each
 * event statistic, and a sorter that orders rows by the same statistic. Table column positions
 * come first from the three fixed entries and then from the user's selection, where each selected
 * value is an index into the editable column list. getColumnText and the sorter both turn a column
 * position into a header code and pass that code, with the element, to
 * GeneralStatisticsGatherer.getStatisticSummary. Non-owner columns expect a gatherer to be set
 * first. Export calls prepareForExport to switch time cells to raw nanoseconds, then calls
 * resetAfterExport with the returned token to restore the setting.
 */
package com.alrarix.tools.ide.SystemProfiler.statistics.general;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceElement;
import com.alrarix.tools.ide.SystemProfiler.core.ITraceEventProvider;
import com.alrarix.tools.ide.SystemProfiler.core.TraceCodes;
import com.alrarix.tools.ide.SystemProfiler.core.TraceUtil;
import com.alrarix.tools.ide.SystemProfiler.core.parser.TraceProcessElement;
import com.alrarix.tools.ide.SystemProfiler.statistics.core.TraceEventCountStatistic;
import com.alrarix.tools.ide.SystemProfiler.ui.IExportableLabelProvider;
import com.alrarix.tools.ide.utils.nto.QNXProcessThread;
import com.alrarix.tools.utils.Fmt;
import com.alrarix.tools.utils.TimeFmt;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.graphics.Image;

public class ElementStatisticsLabelProvider extends LabelProvider 
		implements ITableLabelProvider, IExportableLabelProvider {
	
	/**
	 * These are positions in the full table column list, so they match the three fixed entries;
	 * getColumnText and compareElements switch on them.
	 */
	public static final int STATS_ELEMENT_NAME	= 0;
	public static final int STATS_TOTAL_EVENTS	= 1;
	public static final int STATS_KERNEL_CALLS 	= 2;
	
	/**
	 * Pairs a column title with the header code that is passed to the gatherer to look up the
	 * column's statistic.
	 */
	public static class ElementStatisticColumnItem {
		public String columnName;
		public int header;
		public ElementStatisticColumnItem(String name, int header) {
			columnName = name;
			this.header = header;
		}
	}
	
	/**
	 * Holds the editable column list in the order given to the constructor; fSelectedColumns
	 * stores indices into this list, not table column positions.
	 */
	final ArrayList fDynamicColumnEntries = new ArrayList();
	/**
	 * Default column list returned by getDefaultStatistics. The entries with headers -3 and -4
	 * each lead a group; when the gatherer's filter rejects them, getActualStat shows the
	 * statistic of the "(Sum)" entry that follows instead.
	 */
	static final ElementStatisticColumnItem[] defaultStatistics = new ElementStatisticColumnItem[] {
		new ElementStatisticColumnItem(QNXProcessThread.toString(1), -3),
			new ElementStatisticColumnItem(QNXProcessThread.toString(1) + " (Sum)", 
				TraceCodes.makeEventHeader(4, 1)),
			new ElementStatisticColumnItem(QNXProcessThread.toString(13), 
				TraceCodes.makeEventHeader(4, 13)),
			new ElementStatisticColumnItem(QNXProcessThread.toString(14), 
				TraceCodes.makeEventHeader(4, 14)),
			new ElementStatisticColumnItem(QNXProcessThread.toString(17), 
				TraceCodes.makeEventHeader(4, 17)),
			new ElementStatisticColumnItem(QNXProcessThread.toString(15), 
				TraceCodes.makeEventHeader(4, 15)),
			new ElementStatisticColumnItem(QNXProcessThread.toString(12), 
				TraceCodes.makeEventHeader(4, 12)),
		new ElementStatisticColumnItem(QNXProcessThread.toString(2), -4),
			new ElementStatisticColumnItem(QNXProcessThread.toString(2) + " (Sum)", 
				TraceCodes.makeEventHeader(4, 2)),
			new ElementStatisticColumnItem(QNXProcessThread.toString(4), 
				TraceCodes.makeEventHeader(4, 4)),
			new ElementStatisticColumnItem(QNXProcessThread.toString(6), 
				TraceCodes.makeEventHeader(4, 6)),
			new ElementStatisticColumnItem(QNXProcessThread.toString(5), 
				TraceCodes.makeEventHeader(4, 5)),
			new ElementStatisticColumnItem(QNXProcessThread.toString(7), 
				TraceCodes.makeEventHeader(4, 7)),
			new ElementStatisticColumnItem(QNXProcessThread.toString(8), 
				TraceCodes.makeEventHeader(4, 8)),
			new ElementStatisticColumnItem(QNXProcessThread.toString(9), 
				TraceCodes.makeEventHeader(4, 9)),
			new ElementStatisticColumnItem(QNXProcessThread.toString(18), 
				TraceCodes.makeEventHeader(4, 18)),
			new ElementStatisticColumnItem(QNXProcessThread.toString(10), 
				TraceCodes.makeEventHeader(4, 10)),
			new ElementStatisticColumnItem(QNXProcessThread.toString(11), 
				TraceCodes.makeEventHeader(4, 11)),
			new ElementStatisticColumnItem(QNXProcessThread.toString(16), 
				TraceCodes.makeEventHeader(4, 16)),
			new ElementStatisticColumnItem(QNXProcessThread.toString(3), 
				TraceCodes.makeEventHeader(4, 3)),
			new ElementStatisticColumnItem(QNXProcessThread.toString(0), 
				TraceCodes.makeEventHeader(4, 0)),
			new ElementStatisticColumnItem(QNXProcessThread.toString(19), 
				TraceCodes.makeEventHeader(4, 19)),
			new ElementStatisticColumnItem(QNXProcessThread.toString(20), 
				TraceCodes.makeEventHeader(4, 20)),
	};

	/**
	 * Always shown first: a table column index below this array's length (3) maps here directly,
	 * and higher indices are offset by that length.
	 */
	static final ElementStatisticColumnItem[] fStaticColumnEntries = 
		new ElementStatisticColumnItem[] {
			new ElementStatisticColumnItem("Owner", TraceCodes.makeEventHeader(-1, -1)),
			new ElementStatisticColumnItem("Total Events", -6),
			new ElementStatisticColumnItem("Kernel Calls", -5)
		};	
	
	
	ITraceEventProvider fEventProvider;
	GeneralStatisticsGatherer fStatisticsGatherer;

	/**
	 * When true, durations are shown through TimeFmt; when false, as plain nanosecond numbers.
	 */
	boolean fTimeFormatted = true;
	/**
	 * Indices into fDynamicColumnEntries, in display order.
	 */
	int[] fSelectedColumns;
	
	boolean fFlatElementNameDisplay = false;
	
	/**
	 * The column list is empty and nothing is selected, so only the fixed columns exist.
	 */
	public ElementStatisticsLabelProvider() {
		fSelectedColumns = new int[0];
	}
	
	public ElementStatisticsLabelProvider(ElementStatisticColumnItem[] items) {
		this(items, -1);
	}
	
	/**
	 * Copies every item and preselects the first numDefaults in order. For example, with 5 items,
	 * numDefaults 2 gives [0,1], while -1 or 7 selects all, giving [0,1,2,3,4].
	 */
	public ElementStatisticsLabelProvider(ElementStatisticColumnItem[] items, int numDefaults) {
		fDynamicColumnEntries.addAll(Arrays.asList(items));
		if(numDefaults < 0 || numDefaults >= items.length) 
			numDefaults = items.length;
		fSelectedColumns = new int[numDefaults];
		for(int i = 0; i < numDefaults; i++) {
			fSelectedColumns[i] = i;
		}
	}	
		
	public void setTimeDisplayFormatted(boolean formatTime) {
		fTimeFormatted = formatTime;
	}
	
	public boolean getTimeDisplayFormatted() {
		return fTimeFormatted;
	}
	
	public void setFlatElementNameDisplay(boolean flat) {
		fFlatElementNameDisplay = flat;
	}
	
	public void setEventProvider(ITraceEventProvider provider) {
		fEventProvider = provider;
	}
	
	public void setStatisticsGatherer(GeneralStatisticsGatherer gatherer) {
		fStatisticsGatherer = gatherer;
	}
	
	/**
	 * Stores the caller's array itself; each value must be a valid index into the column list,
	 * because getColumnText and the sorter call get with it directly.
	 */
	public void setColumnEntries(int[] columns) {
		fSelectedColumns = columns;
	}
	
	/**
	 * Returns the stored array itself, not a copy.
	 */
	public int[] getUserSelectedColumnEntries() {
		return fSelectedColumns;
	}
	
	/**
	 * ArrayList.toArray gives a new array, so changing it leaves the column list unchanged.
	 */
	public ElementStatisticColumnItem[] getEditableColumnEntries() {
		return (ElementStatisticColumnItem[])fDynamicColumnEntries.toArray(new ElementStatisticColumnItem[fDynamicColumnEntries.size()]);
	}
	
	
	public String[] getEditableColumnTitles() {
		// Shifts each selection by the fixed-column count so getColumnTitles looks it up in the
		// column list; selection [2,0] becomes [5,3].
		int[] allColumns = new int[fSelectedColumns.length]; 
		for(int i = 0; i < fSelectedColumns.length; i++) {
			allColumns[i] = fStaticColumnEntries.length + fSelectedColumns[i];
		}
		return getColumnTitles(allColumns);
	}
	
	/* Returns the titles of the static column entries (like "Owner", etc.)
	 * followed by the titles of the currently selected columns.
	 */
	public String[] getAllColumnTitles() {
		// With 3 fixed columns and selection [4,1] this builds [0,1,2,7,4].
		int[] allColumns = new int[fStaticColumnEntries.length + fSelectedColumns.length];
		for(int i = 0; i < fStaticColumnEntries.length; i++) {
			allColumns[i] = i;
		}
		for(int i = 0; i < fSelectedColumns.length; i++) {
			allColumns[fStaticColumnEntries.length + i] = fStaticColumnEntries.length + fSelectedColumns[i];
		}
		return getColumnTitles(allColumns);
	}
	
	/**
	 * Resolves the combined index space: values below the fixed count name fixed columns, the next
	 * range names list entries, and anything beyond gets a placeholder such as "Item 9". A null
	 * selection yields an empty array.
	 */
	private String[] getColumnTitles(int[] selection) {
		String[] titles = new String[selection != null ? selection.length : 0];
		for(int i = 0; i < titles.length; i++) {
			if(selection[i] < fStaticColumnEntries.length) {
				titles[i] = fStaticColumnEntries[selection[i]].columnName;
			}
			else if(selection[i] - fStaticColumnEntries.length < fDynamicColumnEntries.size()) {
				int index = selection[i] - fStaticColumnEntries.length;
				titles[i] = ((ElementStatisticColumnItem)fDynamicColumnEntries.get(index)).columnName;
			}
			else {
				titles[i] = "Item " + selection[i];
			}		
		}
		return titles;
	}	
	
	@Override
	public String getColumnText(Object obj, int index) {
		ITraceElement element = null;
		GeneralStatisticsGatherer.EventStatistics stats = null;
		
		if(obj instanceof ITraceElement) {
			element = (ITraceElement)obj;
		}
		
		// Non-element rows and columns past the fixed-plus-selected count give empty text.
		if(element == null || index >= fStaticColumnEntries.length + fSelectedColumns.length) {
			return "";
		}
		
		// Same mapping as getColumnTitles, but here there is no placeholder case, so the selected
		// index must lie inside the column list.
		int header;
		if(index < fStaticColumnEntries.length) {
			header = fStaticColumnEntries[index].header;
		}
		else {
			int lookupindex = index - fStaticColumnEntries.length;
			ElementStatisticColumnItem citem = (ElementStatisticColumnItem)fDynamicColumnEntries.get(fSelectedColumns[lookupindex]);
			header = citem.header;
		}
		
		// the owner column shows the element name, all others a statistic
		if(index != 0) {
			stats = fStatisticsGatherer.getStatisticSummary(header, element, true);
			if(stats == null) {
				return "";
			}
		}
		else {
			if(fFlatElementNameDisplay) {
				return element.getFullName();
			}
			else {
				return element.getName();
			}
		}
		
		// The two fixed count columns show the start event count; every other column asks
		// getActualStat and shows total duration when the statistic has one, otherwise its count.
		switch(index) {
			case ElementStatisticsLabelProvider.STATS_TOTAL_EVENTS:
			case ElementStatisticsLabelProvider.STATS_KERNEL_CALLS:
				return Long.toString(stats.stats.getStartEventCount());

			default:
				TraceEventCountStatistic stat = getActualStat(element, stats);
				if(stat.hasDuration()) {		
					return makeTimeString(stat.getTotalDuration(), fTimeFormatted);
				}
				return Long.toString(stat.getStartEventCount());
		}
	}
	
	/**
	 * Starts from the looked-up statistic. If PROCESS_DURATION_STATS_FILTER rejects it and the
	 * element is not a TraceProcessElement, the group headers -3 and -4 are swapped for the
	 * summaries under makeEventHeader(4,1) and (4,2), the headers of the matching "(Sum)"
	 * defaults; any other header keeps its own statistic.
	 */
	private TraceEventCountStatistic getActualStat(ITraceElement element, GeneralStatisticsGatherer.EventStatistics stats) {
		TraceEventCountStatistic result = stats.stats;
		if(!GeneralStatisticsGatherer.PROCESS_DURATION_STATS_FILTER.select(stats)) {
			if(element instanceof TraceProcessElement) {
				// process elements keep their own statistic
			}
			else if(stats.header == -3) {
				result = fStatisticsGatherer.getStatisticSummary(TraceCodes.makeEventHeader(4, 1), element, true).stats;
			}
			else if(stats.header == -4) {
				result = fStatisticsGatherer.getStatisticSummary(TraceCodes.makeEventHeader(4, 2), element, true).stats;
			}
		}
		return result;
	}
	
	/**
	 * Converts cycles to nanoseconds with the event provider's timing; with no provider there is
	 * nothing to convert with, so the raw cycle count is shown in hex.
	 */
	protected String makeTimeString(long cycles, boolean format) {
		if(fEventProvider == null) {
			return Fmt.toHex(8, cycles);
		}
		long ns = TraceUtil.cycle2ns(cycles, fEventProvider, false);
		return format ? TimeFmt.toString(ns) : Long.toString(ns);
	}
	
	public Image getColumnImage(Object obj, int index) {
		return null;
	}
	
	/**
	 * Builds a column item the same way the defaults are built, from an event class and code.
	 */
	public static ElementStatisticColumnItem makeStatistic(String name, int eventClass, int eventCode) {
		return new ElementStatisticColumnItem(name, TraceCodes.makeEventHeader(eventClass, eventCode));
	}
	
	/**
	 * Returns the shared static array, so changing an element affects every later caller.
	 */
	public static ElementStatisticColumnItem[] getDefaultStatistics() {
		return defaultStatistics;
	}
	
	
	/**
	 * Sorts rows by the column at fSortIndex, using the same position-to-header mapping as
	 * getColumnText. It reads the label provider's fields directly, so a new column selection
	 * takes effect on the next sort.
	 */
	public static class ElementStatisticsViewerSorter extends ViewerSorter {
		
		ElementStatisticsLabelProvider fLabelProvider;
		int fSortIndex;
		/**
		 * With false, compareElements negates each result, so larger values sort first and names
		 * sort in reverse alphabetical order.
		 */
		boolean fReversed;
		
		public ElementStatisticsViewerSorter(ElementStatisticsLabelProvider labelProvider) {
			fLabelProvider = labelProvider;
		}
		
		public void setReversed(boolean reverse) {
			fReversed = reverse;
		}
		
		public boolean getReversed() {
			return fReversed;
		}
		
		public void setSortIndex(int index) {
			fSortIndex = index;
		}
		
		public int getSortIndex() {
			return fSortIndex;
		}

		/** Compares two trace elements by the statistic of the current sort column.
		 * Falls back to the default comparison if the objects are not trace elements.
		 */
		@Override
		public int compare(Viewer viewer, Object e1, Object e2) {
			
			ITraceElement element1 = null;
			ITraceElement element2 = null;
			GeneralStatisticsGatherer.EventStatistics stats1 = null;
			GeneralStatisticsGatherer.EventStatistics stats2 = null;
			int header;
			
			if(fSortIndex < fStaticColumnEntries.length) {
				header = fStaticColumnEntries[fSortIndex].header;
			}
			else {
				int lookupindex = fSortIndex - fStaticColumnEntries.length;
				ElementStatisticColumnItem citem = (ElementStatisticColumnItem)fLabelProvider.fDynamicColumnEntries.get(fLabelProvider.fSelectedColumns[lookupindex]);
				header = citem.header;
			}

			// A non-element row makes the cast throw, and any gatherer exception is caught too;
			// both cases fall back to ViewerSorter's default comparison.
			try {
				element1 = (ITraceElement)e1;
				element2 = (ITraceElement)e2;
				stats1 = fLabelProvider.fStatisticsGatherer.getStatisticSummary(header, element1, true);
				stats2 = fLabelProvider.fStatisticsGatherer.getStatisticSummary(header, element2, true);
			}
			catch(Exception ex) {
				return super.compare(viewer, e1, e2);
			}
						
			// A pair where either side has no summary counts as equal.
			if(stats1 == null || stats2 == null || element1 == null || element2 == null) {
				return 0;
			}
			
			return compareElements(viewer, element1, stats1, element2, stats2);
		}
		
		

		public int compareElements(Viewer viewer, ITraceElement e1, GeneralStatisticsGatherer.EventStatistics s1, ITraceElement e2, GeneralStatisticsGatherer.EventStatistics s2) {
			int index = fSortIndex;
			int ret;

			switch(index) {
				case STATS_ELEMENT_NAME:
				{
					ret = e1.getFullName().compareTo(e2.getFullName());
					ret = fReversed ? ret : -1*ret;
					break;
				}
	
				case STATS_TOTAL_EVENTS:
				case STATS_KERNEL_CALLS:
				{
					// Subtracts in long and keeps only the sign, so large counts are not cut down
					// by an int cast. Counts 5 and 9 give -4, then -1, then 1 when not reversed,
					// so the row with 9 comes first.
					long lret = s1.stats.getStartEventCount() - s2.stats.getStartEventCount();
					ret = lret==0 ? 0 : lret < 0 ? -1 : 1;
					ret = fReversed ? ret : -1*ret;
					break;
				}
				
				default:
				{
					long lret;
					// Only the first element's statistic decides whether durations or counts are
					// compared.
					if(s1.stats.hasDuration()) {
						lret = s1.stats.getTotalDuration() - s2.stats.getTotalDuration();
					}
					else {
						lret = s1.stats.getStartEventCount() - s2.stats.getStartEventCount();	
					}
					ret = lret==0 ? 0 : lret < 0 ? -1 : 1;
					ret = fReversed ? ret : -1*ret;
					break;
				}
			}
		
			return ret;			
		}
	}

	/**
	 * @see IExportableLabelProvider
	 */
	@Override
	public Object prepareForExport() {
		// Returns the current setting as a token and switches to raw nanoseconds so exported cells
		// hold plain numbers.
		Boolean b = new Boolean(getTimeDisplayFormatted());
		setTimeDisplayFormatted(false);
		return b;
	}
	
	/**
	 * @see IExportableLabelProvider
	 */
	@Override
	public void resetAfterExport(Object o) {
		// Expects the Boolean token from prepareForExport; any other object makes the cast throw.
		setTimeDisplayFormatted(((Boolean)o).booleanValue());
	}
	
}
