package com.alrarix.tools.ide.SystemProfiler.ui;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The system profiler's UI plug-in: the trace editor, its panes and the trace views' framework.
 */
public class SystemProfilerUIPlugin extends AbstractUIPlugin {
	public static final String PLUGIN_ID = "com.alrarix.tools.ide.SystemProfiler.ui"; //$NON-NLS-1$

	public static final String SEARCH_IMAGE = "SEARCH_IMAGE"; //$NON-NLS-1$
	public static final String SYNC_IMAGE = "SYNC_IMAGE"; //$NON-NLS-1$

	private static SystemProfilerUIPlugin plugin;

	public SystemProfilerUIPlugin() {
		// Set when the framework creates the plug-in. getDefault returns null before that and
		// after stop.
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static SystemProfilerUIPlugin getDefault() {
		return plugin;
	}

	protected void initializeImageRegistry(ImageRegistry reg) {
		// AbstractUIPlugin calls this when the registry is first used. Both icons come from this
		// plug-in's own icons folder.
		reg.put(SEARCH_IMAGE, imageDescriptorFromPlugin(PLUGIN_ID, "icons/search.gif")); //$NON-NLS-1$
		reg.put(SYNC_IMAGE, imageDescriptorFromPlugin(PLUGIN_ID, "icons/sync.gif")); //$NON-NLS-1$
	}
}
