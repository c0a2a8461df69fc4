package com.alrarix.tools.ide.sysinfo.log.core;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The system-information log's core plug-in: it holds the manager of the logging launch
 * configurations and the log files they wrote.
 */
public class SysinfoLogCorePlugin extends Plugin {

	public static final String PLUGIN_ID = "com.alrarix.tools.ide.sysinfo.log.core"; //$NON-NLS-1$

	private static SysinfoLogCorePlugin plugin;

	/**
	 * One log manager per plug-in instance.
	 */
	private final SysinfoLogManager logManager = new SysinfoLogManager();

	public SysinfoLogCorePlugin() {
		// The framework makes the instance. getDefault returns it from here until stop, and null
		// after that.
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static SysinfoLogCorePlugin getDefault() {
		return plugin;
	}

	public SysinfoLogManager getLogManager() {
		return logManager;
	}
}
