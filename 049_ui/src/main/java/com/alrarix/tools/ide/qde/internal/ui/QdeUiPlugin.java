package com.alrarix.tools.ide.qde.internal.ui;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The launch UI plug-in: launch delegates, tabs and shortcuts for programs on a target.
 */
public class QdeUiPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.alrarix.tools.ide.qde.ui"; //$NON-NLS-1$

	/** The image of the upload tab. */
	public static final String IMAGE_UPLOAD_C = "IMAGE_UPLOAD_C"; //$NON-NLS-1$

	private static QdeUiPlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set only after the base class has started, so getDefault never returns a half-started
		// plug-in.
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before the base class stops, so getDefault returns null while the plug-in is
		// stopping.
		plugin = null;
		super.stop(context);
	}

	public static QdeUiPlugin getDefault() {
		return plugin;
	}

	@Override
	protected void initializeImageRegistry(ImageRegistry registry) {
		// Called by the base class the first time the image registry is requested.
		registry.put(IMAGE_UPLOAD_C, ImageDescriptor.createFromURL(getBundle().getEntry("icons/upload_c.gif"))); //$NON-NLS-1$
	}
}
