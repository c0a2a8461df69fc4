package com.alrarix.tools.utils;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Walks the extensions of one extension point. Subclasses handle each element in
 * {@link #doAdd}; the children of a handled element follow it, and {@link #finishedAdd} marks its
 * end. Elements that are not handled, and missing attributes, are logged.
 */
public abstract class RegistryReader {

	private final String pluginID;
	private final String extensionPointID;

	protected RegistryReader(String pluginID, String extensionPointID) {
		this.pluginID = pluginID;
		this.extensionPointID = extensionPointID;
	}

	/** Reads every extension of the point; a point that does not exist is logged. */
	public void readRegistry() {
		// The point is looked up by the plug-in's ID and the point's simple ID.
		IExtensionPoint point = Platform.getExtensionRegistry().getExtensionPoint(pluginID, extensionPointID);
		if (point == null) {
			log(IStatus.ERROR, "Extension point not found: " + pluginID + '.' + extensionPointID, null); //$NON-NLS-1$
			return;
		}
		for (IExtension extension : point.getExtensions()) {
			for (IConfigurationElement element : extension.getConfigurationElements()) {
				// Every nested element receives the extension's ID and label, which are used in
				// log messages.
				read(element, extension.getUniqueIdentifier(), extension.getLabel());
			}
		}
	}

	private void read(IConfigurationElement config, String extensionID, String extensionName) {
		// Depth first: all children are read before finishedAdd, so finishedAdd can use what the
		// children added.
		if (doAdd(config, extensionID, extensionName)) {
			for (IConfigurationElement child : config.getChildren()) {
				read(child, extensionID, extensionName);
			}
			finishedAdd(config, extensionID, extensionName);
		} else {
			// A warning only; the element's whole subtree is skipped and reading goes on with its
			// siblings.
			log(IStatus.WARNING, "Unknown element \"" + config.getName() + "\" in extension " + extensionID //$NON-NLS-1$ //$NON-NLS-2$
					+ " of " + config.getContributor().getName(), null); //$NON-NLS-1$
		}
	}

	/**
	 * Handles one element.
	 *
	 * @return whether the element was recognised; only then are its children read
	 */
	protected abstract boolean doAdd(IConfigurationElement config, String extensionID, String extensionName);

	/** Called after the children of a handled element; does nothing by default. */
	protected void finishedAdd(IConfigurationElement config, String extensionID, String extensionName) {
	}

	/** The attribute's value, or null with an error logged when it is missing. */
	protected String requireAttribute(IConfigurationElement config, String name) {
		String result = config.getAttribute(name);
		// Logged as an error, but the caller still receives null and must check for it.
		if (result == null) {
			log(IStatus.ERROR, "Element \"" + config.getName() + "\" of " + config.getContributor().getName() //$NON-NLS-1$ //$NON-NLS-2$
					+ " lacks the required attribute \"" + name + '"', null); //$NON-NLS-1$
		}
		return result;
	}

	/** The attribute's value, or the default when it is missing. */
	protected String getAttribute(IConfigurationElement config, String name, String defaultValue) {
		String result = config.getAttribute(name);
		// Only a missing attribute gets the default; an empty value is returned as is.
		return result == null ? defaultValue : result;
	}

	/** Creates the class named by an attribute, or null with the failure logged. */
	protected <T> T createExtension(IConfigurationElement config, String attribute, Class<T> type) {
		try {
			// Fails with a CoreException when the class cannot be loaded or instantiated.
			Object result = config.createExecutableExtension(attribute);
			// A wrong type is logged and gives null instead of a ClassCastException.
			if (type.isInstance(result)) {
				return type.cast(result);
			}
			log(IStatus.ERROR, "Class of \"" + config.getName() + "\" in " + config.getContributor().getName() //$NON-NLS-1$ //$NON-NLS-2$
					+ " is not a " + type.getName(), null); //$NON-NLS-1$
		} catch (CoreException e) {
			log(IStatus.ERROR, e.getMessage(), e);
		}
		return null;
	}

	private static void log(int severity, String message, Throwable t) {
		// Logs through the log of the bundle that holds this class.
		ILog.of(RegistryReader.class).log(new Status(severity, "com.alrarix.tools.utils", message, t)); //$NON-NLS-1$
	}
}
