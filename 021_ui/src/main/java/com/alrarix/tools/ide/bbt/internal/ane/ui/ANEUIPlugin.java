/*
 * Holds the running plugin in a static field, set in start and cleared in stop, and builds and
 * logs statuses under PLUGIN_ID. The log, error and warning helpers all go through getInstance, so
 * they must only be called while the plugin is started; otherwise the shared instance is null.
 */
package com.alrarix.tools.ide.bbt.internal.ane.ui;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class ANEUIPlugin extends AbstractUIPlugin {
	
	public static final String PLUGIN_ID = "com.alrarix.tools.ide.bbt.ane.ui"; //$NON-NLS-1$

	/** single plugin instance */
	private static ANEUIPlugin plugin;
	
	/**
	 * Instantiates a new {@code ANEUIPlugin} instance.
	 */
	public ANEUIPlugin() {		
	}


	/**
	 * Starts the plugin and registers it as the shared instance.
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The instance is published only after super.start completes.
		plugin = this;
	}

	/**
	 * Clears the shared instance and stops the plugin.
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}
	
	public static ANEUIPlugin getInstance() {
		return plugin;
	}

	/**
	 * For a CoreException whose own status already has the requested severity, that status becomes
	 * the only child. Otherwise a new status with the requested severity and t is placed before
	 * the cause: for example, a WARNING request with an ERROR cause yields two children. Any other
	 * throwable, including null, gives a plain Status.
	 */
	public static IStatus status(int severity, String message, Throwable t) {
		IStatus result;
		if (t instanceof CoreException) {
			IStatus cause = ((CoreException) t).getStatus();
			if (cause.getSeverity() == severity) {
				result = new MultiStatus(PLUGIN_ID, -1, new IStatus[] { cause }, message, t);
			} else {
				IStatus tStatus = new Status(severity, PLUGIN_ID, -1, message, t);
				result =  new MultiStatus(PLUGIN_ID, -1, new IStatus[] { tStatus, cause }, message, null);
			}
		} else {
			result = new Status(severity, PLUGIN_ID, -1, message, t);
		}
		return result;
	}

	public static void log(IStatus status) {
		getInstance().getLog().log(status);
	}
	
	public static void log(int severity, String message, Throwable t) {
		log(status(severity, message, t));
	}

	public static void error(String message, Throwable t) {
		log(IStatus.ERROR, message, t);
	}

	public static void warning(String message, Throwable t) {
		log(IStatus.WARNING, message, t);
	}
}
