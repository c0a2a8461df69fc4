package com.alrarix.tools.bbt.core;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.framework.BundleContext;

/**
 * The SDK core plug-in: the SDK descriptors and the tools they run, the app descriptor model
 * interfaces, permissions, targets and their credentials.
 */
public class BlackBerryTabletCorePlugin extends Plugin {

	public static final String PLUGIN_ID = "com.alrarix.tools.bbt.core"; //$NON-NLS-1$

	private static BlackBerryTabletCorePlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set only after the parent started; getDefault() is null before start and after stop.
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static BlackBerryTabletCorePlugin getDefault() {
		return plugin;
	}

	/** The plug-in's settings of the workspace. */
	public IEclipsePreferences getPreferenceStore() {
		return InstanceScope.INSTANCE.getNode(PLUGIN_ID);
	}

	public static IStatus status(int severity, String message, Throwable e) {
		return new Status(severity, PLUGIN_ID, message, e);
	}

	public static void error(Throwable e) {
		error(e.getMessage(), e);
	}

	public static void error(String message, Throwable e) {
		// An exception with no message is logged by its string form instead.
		log(status(IStatus.ERROR, message == null ? String.valueOf(e) : message, e));
	}

	/** Logs the message when the plug-in runs with its debug option on. */
	public static void trace(String message) {
		// Does nothing while the plug-in is not started.
		if (plugin != null && plugin.isDebugging()) {
			log(status(IStatus.INFO, message, null));
		}
	}

	private static void log(IStatus status) {
		if (plugin != null) {
			plugin.getLog().log(status);
		} else if (!Platform.isRunning()) {
			System.err.println(status);
		}
	}
}
