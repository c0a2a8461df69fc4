package com.alrarix.tools.ide.bbt.debug.ui.internal;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The debug UI plug-in: the launch configuration type with its tabs, delegates and shortcuts, and
 * the device log view.
 */
public class BBTDebugUI extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.alrarix.tools.ide.bbt.debug.ui"; //$NON-NLS-1$

	/**
	 * Set only between start and stop. getDefault returns null outside that span.
	 */
	private static BBTDebugUI plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so any logging during shutdown goes to standard error rather
		// than to the stopping bundle's log.
		plugin = null;
		super.stop(context);
	}

	public static BBTDebugUI getDefault() {
		return plugin;
	}

	public static void log(IStatus status) {
		if (plugin != null) {
			plugin.getLog().log(status);
		} else {
			System.err.println(status);
		}
	}

	public static void log(Throwable e) {
		// String.valueOf turns a throwable without a message into the text null.
		log(new Status(IStatus.ERROR, PLUGIN_ID, String.valueOf(e.getMessage()), e));
	}

	/** @return the shell of the active workbench window, or null when there is none */
	public static Shell getActiveWorkbenchShell() {
		// getActiveWorkbenchWindow gives null off the UI thread. Call this on the UI thread, as
		// the attach prompt does inside syncExec.
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		return window == null ? null : window.getShell();
	}
}
