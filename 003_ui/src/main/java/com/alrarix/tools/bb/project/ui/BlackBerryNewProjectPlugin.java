package com.alrarix.tools.bb.project.ui;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The new-project wizard plug-in: its images and its log.
 */
public class BlackBerryNewProjectPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.alrarix.tools.bbt.project.ui"; //$NON-NLS-1$

	private static BlackBerryNewProjectPlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set only after super.start succeeds and cleared before super.stop, so getDefault is null
		// outside that span.
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static BlackBerryNewProjectPlugin getDefault() {
		return plugin;
	}

	@Override
	protected void initializeImageRegistry(ImageRegistry registry) {
		// Images load lazily from the plug-in's icons folder under these keys.
		registry.put("defaultPageImage", imageDescriptorFromPlugin(PLUGIN_ID, "icons/newproject_wiz.gif")); //$NON-NLS-1$ //$NON-NLS-2$
		registry.put("defaultProjectTypeIcon", imageDescriptorFromPlugin(PLUGIN_ID, "icons/project.gif")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static void error(String message) {
		// Errors are dropped silently while the plug-in is not started, as in plain unit tests.
		if (plugin != null) {
			plugin.getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, message));
		}
	}
}
