package com.alrarix.tools.ide.bbt.internal.ui;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The native SDK's UI plug-in: the new-project wizard base and the build-configuration data
 * source; its statuses and log serve the plug-ins built on them.
 */
public class BBTUIPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.alrarix.tools.ide.bbt.ui"; //$NON-NLS-1$

	private static BBTUIPlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set after super.start and cleared before super.stop, so log() drops statuses outside
		// that span.
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static BBTUIPlugin getDefault() {
		return plugin;
	}

	/**
	 * A status of the severity; the status of a CoreException cause is kept as its child.
	 */
	public static IStatus status(int severity, String message, Throwable t) {
		// The MultiStatus takes its severity from the child, not from the severity argument.
		if (t instanceof CoreException) {
			return new MultiStatus(PLUGIN_ID, -1, new IStatus[] { ((CoreException) t).getStatus() }, message, t);
		}
		return new Status(severity, PLUGIN_ID, -1, message, t);
	}

	/** Logs the status; nothing before the plug-in starts. */
	public static void log(IStatus status) {
		if (plugin != null) {
			plugin.getLog().log(status);
		}
	}
}
