package com.alrarix.tools.ide.apsinfo.ui;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The adaptive-partition scheduler UI plug-in: the partitions view, its charts and the partition
 * and thread actions.
 */
public class ApsInfoUIPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.alrarix.tools.ide.apsinfo.ui"; //$NON-NLS-1$

	private static ApsInfoUIPlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Null before start and after stop, and so is getDefault.
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static ApsInfoUIPlugin getDefault() {
		return plugin;
	}

	/**
	 * Logs the error and shows it: the status of a CoreException, else the message with the
	 * exception (which may be null) as its cause.
	 */
	public static void errorDialog(Shell shell, String title, String message, Throwable e) {
		// The fallback to the given message covers both a null exception and one with no message.
		IStatus status = e instanceof CoreException ? ((CoreException) e).getStatus()
				: new Status(IStatus.ERROR, PLUGIN_ID, e == null || e.getMessage() == null ? message : e.getMessage(), e);
		// Logs only while the plug-in is started. The dialog opens either way.
		if (plugin != null) {
			plugin.getLog().log(status);
		}
		ErrorDialog.openError(shell, title, message, status);
	}
}
