package com.alrarix.tools.ide.SystemProfiler.ui.editor;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;

/**
 * Lets any thread report to a monitor of the UI: the calls run on the display's thread, and work
 * reported in between is added up into one call.
 */
public class AccumulatingProgressMonitor implements IProgressMonitor {
	final IProgressMonitor fMonitor;
	final Display fDisplay;
	double fPending;
	boolean fPosted;

	public AccumulatingProgressMonitor(IProgressMonitor monitor, Display display) {
		fMonitor = monitor;
		fDisplay = display;
	}

	private void post(Runnable r) {
		// Once the display is disposed, every call is dropped without notice.
		if (!fDisplay.isDisposed())
			fDisplay.asyncExec(r);
	}

	public void beginTask(final String name, final int totalWork) {
		post(() -> fMonitor.beginTask(name, totalWork));
	}

	public void done() {
		post(() -> fMonitor.done());
	}

	public void internalWorked(double work) {
		synchronized (this) {
			// Work is always added under the lock. Only the first call since the last flush posts
			// a runnable; later calls only add to fPending.
			fPending += work;
			if (fPosted)
				return;
			fPosted = true;
		}
		post(() -> {
			double w;
			// Takes and resets the total under the same lock, so work added after this point posts
			// a new runnable. Calling worked(2) and then worked(3) before the UI thread runs gives
			// one internalWorked(5.0).
			synchronized (AccumulatingProgressMonitor.this) {
				w = fPending;
				fPending = 0;
				fPosted = false;
			}
			fMonitor.internalWorked(w);
		});
	}

	public boolean isCanceled() {
		// Called directly on the caller's thread rather than posted, so the answer is immediate.
		return fMonitor.isCanceled();
	}

	public void setCanceled(boolean value) {
		fMonitor.setCanceled(value);
	}

	public void setTaskName(final String name) {
		post(() -> fMonitor.setTaskName(name));
	}

	public void subTask(final String name) {
		post(() -> fMonitor.subTask(name));
	}

	public void worked(int work) {
		internalWorked(work);
	}
}
