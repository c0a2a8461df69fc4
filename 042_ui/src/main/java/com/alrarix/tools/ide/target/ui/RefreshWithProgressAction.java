package com.alrarix.tools.ide.target.ui;

import com.alrarix.tools.ide.target.core.TargetCorePlugin;
import com.alrarix.tools.ide.target.core.model.DataKey;
import com.alrarix.tools.ide.target.core.model.ITargetDataElement;
import com.alrarix.tools.ide.target.core.model.ITargetRefreshRequest;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Refreshes keys of an element in a progress dialog that the user may cancel; {@link #run()}
 * returns once the refresh ended.
 */
public class RefreshWithProgressAction extends RefreshAction {

	private final String title;
	private final Shell shell;
	private volatile boolean canceled;

	public RefreshWithProgressAction(ITargetDataElement element, DataKey[] keys, String title, Shell shell) {
		super(element, keys);
		this.title = title;
		this.shell = shell;
	}

	@Override
	public void run() {
		final ITargetRefreshRequest request = element.createRefreshRequest(keys);
		// This is reset on every run, so isCanceled speaks of the last run only.
		canceled = false;
		try {
			// Forking runs the refresh off the UI thread, and the dialog lets the user cancel it.
			// run blocks until the refresh ends.
			new ProgressMonitorDialog(shell).run(true, true, monitor -> {
				SubMonitor progress = SubMonitor.convert(monitor, title, 1);
				request.run(progress.split(1));
				// This is read after the refresh, so a cancel during it is recorded.
				canceled = monitor.isCanceled();
			});
		} catch (InvocationTargetException e) {
			// A failure of the refresh is logged, not rethrown.
			TargetCorePlugin.log(e.getCause());
		} catch (InterruptedException e) {
			// An interruption counts as a cancel.
			canceled = true;
		}
	}

	/** @return whether the user canceled the last run */
	public boolean isCanceled() {
		return canceled;
	}
}
