package com.alrarix.tools.ide.SystemProfiler.core;

import com.alrarix.tools.ide.SystemProfiler.core.condition.ConditionManager;
import com.alrarix.tools.ide.SystemProfiler.core.condition.IConditionManager;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The trace core plug-in: it holds the conditions the user defined for the open traces.
 */
public class SystemProfilerCorePlugin extends Plugin {

	public static final String PLUGIN_ID = "com.alrarix.tools.ide.SystemProfiler.core"; //$NON-NLS-1$

	/**
	 * Set when the framework constructs the plug-in and cleared on stop; getDefault gives null
	 * outside that span.
	 */
	private static SystemProfilerCorePlugin plugin;

	/**
	 * One manager for the plug-in's life, so all traces share the same conditions.
	 */
	private final IConditionManager conditionManager = new ConditionManager();

	public SystemProfilerCorePlugin() {
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static SystemProfilerCorePlugin getDefault() {
		return plugin;
	}

	public IConditionManager getConditionManager() {
		return conditionManager;
	}
}
