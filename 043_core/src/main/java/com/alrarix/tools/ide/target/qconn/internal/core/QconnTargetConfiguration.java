package com.alrarix.tools.ide.target.qconn.internal.core;

import com.alrarix.tools.ide.target.core.ITargetConfiguration;
import com.alrarix.tools.ide.target.core.ITargetConnectionType;
import com.alrarix.tools.ide.target.core.TargetCorePlugin;
import com.alrarix.tools.ide.target.qconn.core.QConnCorePlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The configuration of a target-agent target, read from its descriptor's attributes.
 */
public class QconnTargetConfiguration implements ITargetConfiguration {

	/**
	 * Both fields stay null until init is called.
	 */
	protected QconnTargetDescriptor descriptor;
	protected String name;

	public QconnTargetConfiguration init(QconnTargetDescriptor descriptor, String name) {
		this.descriptor = descriptor;
		this.name = name;
		return this;
	}

	public QconnTargetDescriptor getDescriptor() {
		return descriptor;
	}

	public String getName() {
		return name;
	}

	public ITargetConnectionType getType() {
		// The type is looked up in the target registry on each call.
		return TargetCorePlugin.getDefault().getTargetRegistry().getTargetConfigurationType(QConnCorePlugin.QCONN_TYPE_ID);
	}

	public String getAttribute(String key, String defaultValue) {
		String value = descriptor.getStore().get(key);
		// Only an unset attribute gives the default. An empty value is returned as it is.
		return value == null ? defaultValue : value;
	}

	public long getAttribute(String key, long defaultValue) {
		try {
			// Surrounding spaces are trimmed: " 42 " gives 42. Unset or non-numeric values such as
			// "4x" give the default.
			return Long.parseLong(getAttribute(key, Long.toString(defaultValue)).trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public IPath getLocation() {
		return descriptor.getStore().getLocation();
	}

	/** Deletes the target's project with its contents. */
	public void delete(boolean force, IProgressMonitor monitor) throws CoreException {
		// The first argument deletes the project's contents on disk as well.
		descriptor.getProject().delete(true, force, monitor);
	}

	@Override
	public String toString() {
		return name;
	}
}
