package com.alrarix.tools.ide.SystemProfiler.ui;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Sorts the rows of a table or tree by the text of one column, as numbers where both texts are
 * numbers. Unless reversed the order is descending. An exportable label provider is asked for its
 * plain values, so formatted times sort by their value.
 */
public class ColumnViewerSorter extends ViewerSorter {
	int fSortIndex;
	boolean fReversed;

	public void setSortIndex(int index) {
		fSortIndex = index;
	}

	public int getSortIndex() {
		return fSortIndex;
	}

	public void setReversed(boolean reversed) {
		fReversed = reversed;
	}

	public boolean getReversed() {
		return fReversed;
	}

	public int compare(Viewer viewer, Object e1, Object e2) {
		IBaseLabelProvider lp = ((ColumnViewer) viewer).getLabelProvider();
		if (!(lp instanceof ITableLabelProvider))
			return super.compare(viewer, e1, e2);
		ITableLabelProvider tlp = (ITableLabelProvider) lp;
		// The provider gives plain values only between prepareForExport and resetAfterExport; the
		// finally restores it even when getColumnText throws. This runs on every comparison.
		Object state = lp instanceof IExportableLabelProvider ? ((IExportableLabelProvider) lp).prepareForExport() : null;
		String s1, s2;
		try {
			// A null text becomes "null" and sorts as text.
			s1 = String.valueOf(tlp.getColumnText(e1, fSortIndex));
			s2 = String.valueOf(tlp.getColumnText(e2, fSortIndex));
		} finally {
			if (lp instanceof IExportableLabelProvider)
				((IExportableLabelProvider) lp).resetAfterExport(state);
		}
		int ret;
		try {
			// Numbers compare only when both texts parse: "10" then sorts above "9", while as text
			// it would sort below. Otherwise the texts compare case-insensitively.
			ret = Double.compare(Double.parseDouble(s1), Double.parseDouble(s2));
		} catch (NumberFormatException e) {
			ret = s1.compareToIgnoreCase(s2);
		}
		// Negated by default, so the order is descending unless reversed.
		return fReversed ? ret : -ret;
	}

	/**
	 * Sorts its viewer by the clicked column, and flips the order on a second click.
	 */
	public static class SorterSelectionAdapter extends SelectionAdapter {
		final ColumnViewer fViewer;

		public SorterSelectionAdapter(ColumnViewer viewer) {
			fViewer = viewer;
		}

		public void widgetSelected(SelectionEvent e) {
			if (!(fViewer.getSorter() instanceof ColumnViewerSorter))
				return;
			ColumnViewerSorter sorter = (ColumnViewerSorter) fViewer.getSorter();
			Item column = (Item) e.widget;
			Item[] columns = fViewer instanceof TreeViewer ? ((TreeViewer) fViewer).getTree().getColumns()
					: ((TableViewer) fViewer).getTable().getColumns();
			// Gives -1 when the clicked column is not one of the viewer's.
			int index = java.util.Arrays.asList(columns).indexOf(column);
			// A second click on the same column flips the order; a new column starts descending.
			if (index == sorter.getSortIndex()) {
				sorter.setReversed(!sorter.getReversed());
			} else {
				sorter.setSortIndex(index);
				sorter.setReversed(false);
			}
			// SWT.DOWN marks descending, matching compare's default.
			int direction = sorter.getReversed() ? SWT.UP : SWT.DOWN;
			if (fViewer instanceof TreeViewer) {
				((TreeViewer) fViewer).getTree().setSortColumn((TreeColumn) column);
				((TreeViewer) fViewer).getTree().setSortDirection(direction);
			} else {
				((TableViewer) fViewer).getTable().setSortColumn((TableColumn) column);
				((TableViewer) fViewer).getTable().setSortDirection(direction);
			}
			// The viewer sorts again on refresh with the changed sorter.
			fViewer.refresh();
		}
	}
}
