/*
 * Writes table content to a comma-separated file. The Shell overload asks for a workspace file in
 * a save dialog. If the file exists it offers overwrite or append; otherwise it creates the parent
 * folders. It then runs the writer inside a progress dialog and refreshes the folder afterwards.
 * The writer takes rows from the content provider and cell text from the label provider, with one
 * column per header. Errors raised while writing are shown in an error dialog instead of reaching
 * the caller.
 */
package com.alrarix.tools.ide.SystemProfiler.statistics.ui;

import java.io.RandomAccessFile;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ContainerGenerator;
import org.eclipse.ui.dialogs.SaveAsDialog;

/**
 * Generates a comma separated output report from table content.
 * Presents the user with a file browser and, if the file selection already exists, prompts to overwrite or append.
 */
public class TraceStatsReportGenerator {

	public static class OverwriteDialog extends MessageDialog {
		/**
		 * MessageDialog.open returns the index of the pressed button in prompts, so these values
		 * follow that order; any other result, including Cancel at index 2, aborts the report.
		 */
		public static final int OVERWRITE = 0;
		public static final int APPEND = 1;
		public static final int NEW_CANCEL = 3;

		private static String prompts[] = {"Overwrite","Append","Cancel"};
		public OverwriteDialog(Shell parent, IPath file) {
			super(parent, 
				"File exists", 
				null, 
				"Overwrite or append to the contents of " + file.toOSString() + "?", 
				MessageDialog.QUESTION,
				prompts,
				0);
		}
	}
	
	public IPath generateReport(final Shell parent, final String[] headers,
								final Object input, final IStructuredContentProvider contentProvider,
								final ITableLabelProvider labelProvider) throws Exception {
		SaveAsDialog fileDialog = new SaveAsDialog(parent);
		fileDialog.setOriginalName("output.csv");
		if (fileDialog.open() == Window.CANCEL) {
			return null;
		}
		
		IPath workbenchRelativePath = fileDialog.getResult();
		// getFile only builds a handle from the workspace-relative path, so the file may not exist
		// yet; exists() decides between the two branches.
		final IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(workbenchRelativePath);
		
		final boolean append;
		if (file != null && file.exists()) {
			OverwriteDialog dialog = new OverwriteDialog(parent, file.getLocation());
			switch (dialog.open()) {
				case OverwriteDialog.OVERWRITE:
					append = false;
					break;
				case OverwriteDialog.APPEND:
					append = true;
					break;
				default:
					return null;
			}
		}
		else {
			// A new file may sit in folders that do not exist yet, so the path minus its last
			// segment is created first; failures here are ignored and surface later when the file
			// is opened.
			IPath containerPath = workbenchRelativePath.removeLastSegments(1);
			ContainerGenerator generator = new ContainerGenerator(containerPath);
			try {
				generator.generateContainer(new NullProgressMonitor());
			}
			catch (Exception e) { /* ignore */ }
			append = false;
		}		

		// The file-system location is needed because the writer opens the file through
		// RandomAccessFile rather than the workspace API.
		final IPath outputPath = file.getLocation();
		final String filename = outputPath.toOSString();
		
		IRunnableWithProgress runnable = new IRunnableWithProgress () {
			public void run(IProgressMonitor monitor) {
				try {
					generateReport(filename, append, headers, input, contentProvider, labelProvider, monitor);
				}
				catch (Exception ex) {
					ErrorDialog.openError(parent, "Error generating report", ex.getMessage(), null);
				}
				
				// Refresh the parent container so the new file shows up in the workspace
				try {
					// Runs even after a failed write, so a partially written file still appears in
					// the workspace.
					file.getParent().refreshLocal(IFile.DEPTH_ONE, new NullProgressMonitor());
				} catch (Exception e) { }
			}
		};
		
		ProgressMonitorDialog progressDialog = new ProgressMonitorDialog(parent);
		try {
			// fork=false runs the writer on the UI thread, which lets the runnable open
			// ErrorDialog directly; cancelable=true lets the monitor's cancel flag stop the row
			// loop.
			progressDialog.run(false, true, runnable);
		}
		catch (Exception e) {
		}

		// The path is returned even when writing failed or was cancelled; null means only that the
		// user backed out in a dialog.
		return outputPath;
	}
	
	public void generateReport(String outputPath, String[] headers, Object input,
							   IStructuredContentProvider contentprovider, 
							   ITableLabelProvider labelprovider, IProgressMonitor monitor) throws Exception {
		// Always overwrites.
		generateReport(outputPath, false, headers, input, contentprovider, labelprovider, monitor);
	}
	
	public void generateReport(String outputPath, boolean append, String[] headers, Object input,
							   IStructuredContentProvider contentprovider, 
							   ITableLabelProvider labelprovider, IProgressMonitor monitor) throws Exception {	
		
		// Mode "rw" creates a missing file and keeps any existing bytes, so the next step either
		// seeks to the end or truncates.
		RandomAccessFile output = new RandomAccessFile(outputPath, "rw");
		try {
			if (append) {
				output.seek(output.length());
				// The line break keeps the new header from running on from the last line of the
				// old content.
				output.write("\r\n".getBytes());
			}
			else {
				output.setLength(0);
			}
			
			// inputChanged is called before getElements because providers may set up state from
			// the new input there.
			contentprovider.inputChanged(null, null, input);
			Object[] elements = contentprovider.getElements(input);
			
			// Total work is one unit for the header line plus one per row; for example, 10 rows
			// give 11 units.
			monitor.beginTask("Starting data export", elements.length + 1);

			// Every header, including the last, is followed by a comma, so each line ends with a
			// trailing comma; values are written unquoted in the platform default charset.
			for (int i=0; i<headers.length; i++) {
				output.write(headers[i].getBytes());
				output.write(",".getBytes());
			}
			output.write("\r\n".getBytes());
			monitor.worked(1);
	
			for (int r=0; r<elements.length; r++) {
				for (int c=0; c<headers.length; c++) {
					String itemText = labelprovider.getColumnText(elements[r], c);
					// A null cell is written as one space, so the column keeps its place.
					if (itemText == null) {
						output.write(" ".getBytes());
					}
					else {
						output.write(itemText.getBytes());
					}
					output.write(",".getBytes());
				}
				output.write("\r\n".getBytes());
				// Cancellation is checked only after a whole row is written, and returning still
				// passes through the finally block that closes the file.
				if (monitor.isCanceled())
					return;
				
				monitor.worked(1);
			}
		}
		finally {
			try {
				// close runs first; if it throws, done is skipped and the exception is swallowed.
				output.close();
				monitor.done();
			}
			catch (Exception ex) {
			}
		}
	}
}
