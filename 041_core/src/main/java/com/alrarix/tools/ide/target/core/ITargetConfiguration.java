package com.alrarix.tools.ide.target.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A saved target: its name, its connection type and its attributes. An attribute key is the
 * qualifier and the local name of a qualified name joined by a dot
 * (e.g. {@code com.alrarix.tools.ide.target.qconn.hostname}).
 */
public interface ITargetConfiguration {

	/**
	 * This is also the connection's name. TargetRegistry.getConnectionByName matches it exactly,
	 * with case, and returns the first target found.
	 */
	String getName();

	/** @return the connection type, or null when the type is not registered */
	ITargetConnectionType getType();

	/** @return the attribute's value, or the default when it is not set */
	String getAttribute(String key, String defaultValue);

	/** @return the attribute's value as a number, or the default when it is not set or no number */
	long getAttribute(String key, long defaultValue);

	/** @return the file the configuration is kept in */
	IPath getLocation();

	/** Deletes the configuration and what holds it. */
	void delete(boolean force, IProgressMonitor monitor) throws CoreException;
}
