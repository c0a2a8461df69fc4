package com.brarovia.tad.tools.qml.project;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * The QML project plug-in: the new-project wizards, the project templates and the SDK file
 * system; its log.
 */
public class QMLProjectPlugin extends Plugin {

	public static final String PLUGIN_ID = "com.brarovia.tad.tools.qml.project"; //$NON-NLS-1$

	private static QMLProjectPlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// getDefault returns null before start and again after stop.
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared first, so no log call reaches a plug-in that is stopping.
		plugin = null;
		super.stop(context);
	}

	public static QMLProjectPlugin getDefault() {
		return plugin;
	}

	/** Logs the error and returns it as an exception for the caller to throw. */
	public static CoreException error(String message, Throwable cause) {
		// The status is already logged, so whoever throws this must not log it again.
		return new CoreException(log(IStatus.ERROR, message, cause));
	}

	public static void warning(String message, Throwable cause) {
		log(IStatus.WARNING, message, cause);
	}

	private static IStatus log(int severity, String message, Throwable cause) {
		IStatus status = new Status(severity, PLUGIN_ID, message, cause);
		// Without a running plug-in the status is still built and returned, but nothing is logged.
		if (plugin != null) {
			plugin.getLog().log(status);
		}
		return status;
	}
}
