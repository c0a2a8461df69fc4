package com.alrarix.tools.ide.SystemProfiler.statistics.actions;

import com.alrarix.tools.ide.SystemProfiler.statistics.ui.TraceStatsReportGenerator;
import com.alrarix.tools.ide.SystemProfiler.ui.IExportableLabelProvider;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Exports the rows of every viewer, in array order, into one CSV file chosen for the first viewer.
 */
public class GenerateReportAction extends Action {
	StructuredViewer[] fTableViewers;
	Shell fShell;

	/**
	 * Creates an action that writes the content of the given viewers to a CSV report
	 */
	public GenerateReportAction(StructuredViewer[] tableViewers, boolean focusOnly, Shell shell) {

		super("Generate a CSV Report..."); //$NON-NLS-1$
		for (int i = 0; i < tableViewers.length; i++) {

			if (tableViewers[i] instanceof TreeViewer) {

			} else if (tableViewers[i] instanceof TableViewer) {

			}
		}
		fTableViewers = tableViewers;
		fShell = shell;

		setToolTipText("Generate a CSV report from the content of the table"); //$NON-NLS-1$
		setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_FILE));
	}

	/**
	 * Returns the column captions of a table or tree viewer in column order; any other viewer
	 * yields an empty array.
	 */
	String[] getColumnHeaders(StructuredViewer viewer) {

		if (viewer instanceof TableViewer) {

			TableColumn columns[] = ((TableViewer) viewer).getTable().getColumns();
			String headers[] = new String[columns.length];

			for (int h = 0; h < columns.length; h++) {
				headers[h] = columns[h].getText();
			}
			return headers;

		} else if (viewer instanceof TreeViewer) {

			TreeColumn columns[] = ((TreeViewer) viewer).getTree().getColumns();
			String headers[] = new String[columns.length];

			for (int h = 0; h < columns.length; h++) {
				headers[h] = columns[h].getText();
			}
			return headers;
		}

		return new String[0];
	}

	public void run() {

		TraceStatsReportGenerator reportGen = new TraceStatsReportGenerator();

		IPath outputPath = null;

		/*
		 * Iterate across the pending reports and provide formatted output. The file chosen for the first report
		 * is reused for all the following reports, which are appended to it.
		 */
		IProgressMonitor pm = new NullProgressMonitor();
		for (int i = 0; i < fTableViewers.length; i++) {

			String headers[] = getColumnHeaders(fTableViewers[i]);
			IStructuredContentProvider cProvider = (IStructuredContentProvider) fTableViewers[i].getContentProvider();
			ITableLabelProvider lProvider = (ITableLabelProvider) fTableViewers[i].getLabelProvider();
			IExportableLabelProvider elp = null;
			Object elpState = null;
			if (lProvider instanceof IExportableLabelProvider) {
				elp = (IExportableLabelProvider) lProvider;
				/*
				 * Tell the labelprovider that we want it formatted for export to a CSV document
				 */
				elpState = elp.prepareForExport();
			}

			try {
				// A null path means no file has been chosen yet, so the shell overload is used;
				// every later viewer is written to that path with the append flag set.
				if (outputPath == null) {
					outputPath = reportGen.generateReport(fShell, headers, fTableViewers[i].getInput(), cProvider, lProvider);
				} else {
					String stringPath = outputPath.toOSString();
					reportGen.generateReport(stringPath, true, headers, fTableViewers[i].getInput(), cProvider, lProvider, pm);
				}
			} catch (Exception e1) {
				/*
				 * Could not successfully generate the report to a file
				 */
			} finally {
				// Runs even when generation throws, so the label provider always gets back the
				// state returned by prepareForExport.
				if (elp != null) {
					elp.resetAfterExport(elpState);
				}
			}
			// An exception on a later viewer leaves outputPath set, so the loop goes on with the
			// next viewer; only a failed first report ends it.
			if (outputPath == null) {
				/*
				 * No output file was obtained, stop generating the remaining reports
				 */
				break;
			}

		}
	}
}
