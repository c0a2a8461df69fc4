package com.alrarix.tools.ide.qde.debug.core;

import com.alrarix.tools.ide.qde.debug.internal.core.QNXProcess;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunch;
import org.osgi.framework.BundleContext;

/**
 * The launch and debug core plug-in: launches on a target, their stages, tool delegates and
 * participants, and the DSF services that debug them with gdb.
 */
public class QDEDebugCorePlugin extends Plugin {

	public static final String PLUGIN_ID = "com.alrarix.tools.ide.qde.debug.core"; //$NON-NLS-1$

	/** The id of the debugger command factory for targets. */
	private static final String QNX_COMMAND_FACTORY_ID = "com.alrarix.tools.ide.qde.debug.internal.core.QNXCommandFactory"; //$NON-NLS-1$

	private static QDEDebugCorePlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set only after super.start succeeds, so getDefault stays null until the plug-in has
		// started.
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so from here on log falls back to standard error.
		plugin = null;
		super.stop(context);
	}

	public static QDEDebugCorePlugin getDefault() {
		return plugin;
	}

	/** Adds the system process to the launch as a process on the target. */
	public static IQNXProcess newProcess(ILaunch launch, Process process, String label) {
		return new QNXProcess(launch, process, label, null);
	}

	public static String getQNXCommandFactoryID() {
		return QNX_COMMAND_FACTORY_ID;
	}

	public static void log(IStatus status) {
		// Before start or after stop there is no plug-in log to write to.
		if (plugin != null) {
			plugin.getLog().log(status);
		} else {
			System.err.println(status);
		}
	}

	public static void log(Throwable e) {
		// String.valueOf turns a null exception message into "null", so the status always has a
		// message.
		log(new Status(IStatus.ERROR, PLUGIN_ID, String.valueOf(e.getMessage()), e));
	}
}
