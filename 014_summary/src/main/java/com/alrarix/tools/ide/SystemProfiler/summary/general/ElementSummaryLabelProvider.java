/*
 * Turns an ElementSummary into the nine text columns of the summary table, in the order of
 * headers: the element name, three pairs of own and summed times, then kernel-call and message
 * counts. Times arrive in nanoseconds and are shown either formatted through TimeFmt or as raw
 * numbers, depending on timeIsFormatted. Export callers call prepareForExport, export, and then
 * pass its return value to resetAfterExport.
 */
package com.alrarix.tools.ide.SystemProfiler.summary.general;

import com.alrarix.tools.ide.SystemProfiler.ui.IExportableLabelProvider;
import com.alrarix.tools.utils.TimeFmt;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class ElementSummaryLabelProvider extends LabelProvider implements
		ITableLabelProvider, IExportableLabelProvider {

	/**
	 * The order must match the case numbers in getColumnText, so adding a column means changing
	 * both.
	 */
	static String headers[] = {"Process Name", "Running Time", 
		"Running Time (Sum)", "Ready Time", "Ready Time (Sum)", 
		"Blocked Time", "Blocked Time (Sum)", "Num Kernel Calls", "Num Messages"};
	boolean timeIsFormatted = true;
	

	public ElementSummaryLabelProvider() {
	
	}

	public String[] getColumnHeaders() {
		return headers;
	}
	
	public boolean getTimeIsFormatted() {
		return timeIsFormatted;
	}
	
	public void setTimeIsFormatted(boolean isFormatted) {
		this.timeIsFormatted = isFormatted;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang.Object, int)
	 */
	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang.Object, int)
	 */
	public String getColumnText(Object element, int columnIndex) {
		if (!(element instanceof ElementSummary)) {
			// Rows that are not summaries fall back to the text from LabelProvider for every
			// column.
			return getText(element);
		}
		
		ElementSummary summary = (ElementSummary)element;
		// Each time column recomputes from the gatherer on every call; nothing is cached between
		// cells.
		switch (columnIndex) {
		case 0:
			return summary.getElement().getName();
		case 1:
			return makeTimeString(summary.getRunningTime());
		case 2: 
			return makeTimeString(summary.getSumRunningTime());
		case 3: 
			return makeTimeString(summary.getReadyTime());
		case 4: 
			return makeTimeString(summary.getSumReadyTime());
		case 5:
			return makeTimeString(summary.getBlockedTime());
		case 6: 
			return makeTimeString(summary.getSumBlockedTime());
		case 7:
			return Long.toString(summary.getKernelCallCount());
	    case 8:
		    return Long.toString(summary.getIPCCallCount());
		default: 
			return null;	
		}
	}
	
	protected String makeTimeString(long ns) {
	    if (timeIsFormatted) {
	        return TimeFmt.toString(ns);
	    } else {
	        return Long.toString(ns);
	    }
	}

	public Object prepareForExport() {
	    // Returns the previous setting so resetAfterExport can restore it, and switches to raw
	    // nanosecond integers for the export.
	    Boolean b = new Boolean(getTimeIsFormatted());
	    setTimeIsFormatted(false);
	    return b;
	}
	public void resetAfterExport(Object o) {
	    // Expects the Boolean returned by prepareForExport; any other object fails the cast.
	    setTimeIsFormatted(((Boolean)o).booleanValue());
	}
}
