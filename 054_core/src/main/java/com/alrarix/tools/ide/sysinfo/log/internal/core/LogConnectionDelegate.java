package com.alrarix.tools.ide.sysinfo.log.internal.core;

import com.alrarix.tools.ide.target.core.ITargetConfiguration;
import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.ITargetConnectionDelegate;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * The delegate of the log connection type. A log is a file, not a workspace target: no project
 * holds one. Its connection reads the log into the model at once, and has nothing to connect.
 */
public class LogConnectionDelegate implements ITargetConnectionDelegate {

	public ITargetConfiguration loadConfiguration(IProject project) {
		// No project holds a log, so none is loaded from one.
		return null;
	}

	public ITargetConnection createConnection(ITargetConfiguration configuration, IProgressMonitor monitor)
			throws CoreException {
		// Only log files can be opened by this type.
		if (!(configuration instanceof LogConfiguration)) {
			throw SysinfoLogFile.error(configuration + " is no system information log", null); //$NON-NLS-1$
		}
		return new LogConnection((LogConfiguration) configuration);
	}

	/** @return the log file */
	public Object createConnectionObject(ITargetConnection connection) throws CoreException {
		if (!(connection instanceof LogConnection)) {
			throw SysinfoLogFile.error(connection.getName() + " is no log connection", null); //$NON-NLS-1$
		}
		// The connection object is the log file itself.
		return ((LogConnection) connection).getTargetConfiguration().getFile();
	}

	/**
	 * Nothing to do: the data was read completely when the connection was made.
	 */
	public void connect(ITargetConnection connection, IProgressMonitor monitor, int timeout, boolean wait) {
	}

	public void disconnect(ITargetConnection connection) {
	}

	public IStatus getConnectionStatus(ITargetConnection connection) {
		// Asks the connection itself; a log connection always answers OK.
		return connection.getConnectionStatus();
	}
}
