package com.alrarix.tools.ide.target.core;

import com.alrarix.tools.ide.target.core.model.UpdateManager;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * The target framework's core plug-in: it holds the registry of the targets (the target
 * configurations kept as projects of the workspace, and one connection to each) and the manager
 * of the update sites that drive refreshes of the target models.
 */
public class TargetCorePlugin extends Plugin {

	public static final String PLUGIN_ID = "com.alrarix.tools.ide.target.core"; //$NON-NLS-1$

	private static TargetCorePlugin plugin;

	private TargetRegistry registry;
	private UpdateManager updateManager;

	public TargetCorePlugin() {
		// The platform creates this instance. getDefault returns it from here until stop.
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Locked with getTargetRegistry so that a registry is not handed out while it is being
		// disposed.
		synchronized (this) {
			if (registry != null) {
				registry.dispose();
			}
		}
		// From here on, log() drops statuses without a word.
		plugin = null;
		super.stop(context);
	}

	public static TargetCorePlugin getDefault() {
		return plugin;
	}

	public static String getUniqueIdentifier() {
		return PLUGIN_ID;
	}

	/** @return the registry of targets, connection types and target-event listeners */
	public synchronized TargetRegistry getTargetRegistry() {
		if (registry == null) {
			registry = new TargetRegistry();
		}
		return registry;
	}

	/** @return the manager of the update sites (the name is as the callers spell it) */
	public synchronized UpdateManager getUpdateMananger() {
		if (updateManager == null) {
			// Creating the update manager creates the target registry too.
			updateManager = new UpdateManager(getTargetRegistry());
		}
		return updateManager;
	}

	public static void log(IStatus status) {
		if (plugin != null && plugin.getBundle() != null) {
			plugin.getLog().log(status);
		}
	}

	public static void log(Throwable e) {
		// String.valueOf turns a null message into the text "null".
		log(new Status(IStatus.ERROR, PLUGIN_ID, String.valueOf(e.getMessage()), e));
	}
}
