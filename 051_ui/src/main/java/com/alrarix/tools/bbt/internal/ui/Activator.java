package com.alrarix.tools.bbt.internal.ui;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The SDK UI plug-in: the SDK setup wizard, the package contents dialog and the base of the
 * nature toggles.
 */
public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.alrarix.tools.bbt.ui"; //$NON-NLS-1$

	private static Activator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// plugin is set only after super.start succeeds and cleared before stop, so getDefault is
		// null outside a running plug-in.
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}

	public static void error(Throwable e) {
		// Without a running plug-in there is no log, and the error is dropped.
		if (plugin != null) {
			// String.valueOf turns a null message into the text "null".
			plugin.getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, String.valueOf(e.getMessage()), e));
		}
	}
}
