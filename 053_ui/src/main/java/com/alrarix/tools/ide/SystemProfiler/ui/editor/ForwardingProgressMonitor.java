package com.alrarix.tools.ide.SystemProfiler.ui.editor;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Reports to several monitors; cancelled when any of them is.
 */
public class ForwardingProgressMonitor implements IProgressMonitor {
	final IProgressMonitor[] fMonitors;

	/** @param monitors the monitors; null entries are skipped */
	public ForwardingProgressMonitor(IProgressMonitor[] monitors) {
		// The array is kept as given, not copied, so later changes to its entries change the
		// targets.
		fMonitors = monitors;
	}

	public void beginTask(String name, int totalWork) {
		for (IProgressMonitor m : fMonitors)
			if (m != null)
				m.beginTask(name, totalWork);
	}

	public void done() {
		for (IProgressMonitor m : fMonitors)
			if (m != null)
				m.done();
	}

	public void internalWorked(double work) {
		for (IProgressMonitor m : fMonitors)
			if (m != null)
				m.internalWorked(work);
	}

	public boolean isCanceled() {
		// Returns true at the first cancelled monitor; the rest are not asked. An empty or
		// all-null array is never cancelled.
		for (IProgressMonitor m : fMonitors)
			if (m != null && m.isCanceled())
				return true;
		return false;
	}

	public void setCanceled(boolean value) {
		// Goes to every monitor, so cancelling through this one cancels them all.
		for (IProgressMonitor m : fMonitors)
			if (m != null)
				m.setCanceled(value);
	}

	public void setTaskName(String name) {
		for (IProgressMonitor m : fMonitors)
			if (m != null)
				m.setTaskName(name);
	}

	public void subTask(String name) {
		for (IProgressMonitor m : fMonitors)
			if (m != null)
				m.subTask(name);
	}

	public void worked(int work) {
		for (IProgressMonitor m : fMonitors)
			if (m != null)
				m.worked(work);
	}
}
