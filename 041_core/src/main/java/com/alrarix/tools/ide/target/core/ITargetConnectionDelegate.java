package com.alrarix.tools.ide.target.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * What a connection type does: it reads the configurations kept in the workspace, makes their
 * connections, connects and disconnects them, and hands out the object that the type's clients
 * talk to the target with (e.g. the target agent's address).
 */
public interface ITargetConnectionDelegate {

	/**
	 * @return the configuration kept in the project, or null when the project holds no target of
	 *     this type
	 */
	ITargetConfiguration loadConfiguration(IProject project) throws CoreException;

	/** @return a new, unconnected connection for the configuration */
	ITargetConnection createConnection(ITargetConfiguration configuration, IProgressMonitor monitor)
			throws CoreException;

	/** @return what clients of this type talk to the connection's target through */
	Object createConnectionObject(ITargetConnection connection) throws CoreException;

	/**
	 * Starts connecting; with wait, returns once the connection is made or has failed, or after
	 * the timeout (milliseconds) or a cancel of the monitor.
	 */
	void connect(ITargetConnection connection, IProgressMonitor monitor, int timeout, boolean wait);

	/**
	 * TargetRegistry calls this when a target's project changes or goes away, and when the
	 * registry is disposed. It logs runtime exceptions from here and then disposes the model
	 * anyway.
	 */
	void disconnect(ITargetConnection connection);

	/**
	 * Returns one of the statuses listed on ITargetConnection, for that connection.
	 */
	IStatus getConnectionStatus(ITargetConnection connection);
}
