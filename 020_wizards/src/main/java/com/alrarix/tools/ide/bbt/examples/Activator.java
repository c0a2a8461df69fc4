package com.alrarix.tools.ide.bbt.examples;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The example-project plug-in: its dialog settings, its messages (messages.properties beside this
 * class) and its log.
 */
public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.alrarix.tools.ide.bbt.examples"; //$NON-NLS-1$

	private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("com.alrarix.tools.ide.bbt.examples.messages"); //$NON-NLS-1$

	private static Activator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so log() drops anything reported while or after the bundle
		// stops.
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}

	/** The message of the key, or the key itself when the bundle has none. */
	public static String getMessage(String id) {
		try {
			return MESSAGES.getString(id);
		} catch (MissingResourceException e) {
			// A missing key shows up in the UI as the key itself rather than throwing.
			return id;
		}
	}

	public static void error(String message) {
		log(new Status(IStatus.ERROR, PLUGIN_ID, message));
	}

	public static void error(Throwable e) {
		// String.valueOf turns a null exception message into "null", so the status always has a
		// message.
		log(new Status(IStatus.ERROR, PLUGIN_ID, String.valueOf(e.getMessage()), e));
	}

	private static void log(IStatus status) {
		// Before start and after stop there is no log, and the status is silently dropped.
		if (plugin != null) {
			plugin.getLog().log(status);
		}
	}
}
