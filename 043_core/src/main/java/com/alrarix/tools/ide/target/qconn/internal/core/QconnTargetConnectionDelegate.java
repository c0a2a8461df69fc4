package com.alrarix.tools.ide.target.qconn.internal.core;

import com.alrarix.tools.ide.target.core.ITargetConfiguration;
import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.ITargetConnectionDelegate;
import com.alrarix.tools.ide.target.qconn.core.QConnCorePlugin;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The delegate of the target-agent connection type. Its connection object is the target agent's
 * address ({@link com.alrarix.tools.ide.utils.target.IQConnDescriptor}); a connection is kept by
 * the thread that {@link #createConnectionThread} makes.
 */
public class QconnTargetConnectionDelegate implements ITargetConnectionDelegate {

	/**
	 * Disconnect waits at most 5 s for the thread to end.
	 */
	private static final long TIMEOUT_DISCONNECT = 5000;

	public ITargetConfiguration loadConfiguration(IProject project) throws CoreException {
		return QConnCorePlugin.getDefault().loadConfiguration(project);
	}

	public ITargetConnection createConnection(ITargetConfiguration configuration, IProgressMonitor monitor)
			throws CoreException {
		if (!(configuration instanceof QconnTargetConfiguration)) {
			throw error(configuration + " is no target-agent target"); //$NON-NLS-1$
		}
		return new QconnTargetConnection((QconnTargetConfiguration) configuration);
	}

	public Object createConnectionObject(ITargetConnection connection) throws CoreException {
		if (!(connection instanceof QconnTargetConnection)) {
			throw error(connection.getName() + " is no target-agent connection"); //$NON-NLS-1$
		}
		return ((QconnTargetConnection) connection).getQConnDescriptor();
	}

	protected QconnConnectionThread createConnectionThread(QconnTargetConnection connection) {
		return new QconnConnectionThread(connection);
	}

	public void connect(ITargetConnection connection, IProgressMonitor monitor, int timeout, boolean wait) {
		QconnTargetConnection target = (QconnTargetConnection) connection;
		synchronized (target) {
			// Starts a thread only when none is alive, so repeated connects never run two.
			if (target.thread == null || !target.thread.isAlive()) {
				target.thread = createConnectionThread(target);
				target.thread.start();
			}
		}
		// The timeout is in milliseconds. For example, 10000 polls every 50 ms for up to 10 s, and
		// 0 returns at once.
		long end = System.currentTimeMillis() + timeout;
		// Returns on the first status other than CONNECT_IN_PROGRESS, whether that is OK or an
		// error.
		while (wait && target.getConnectionStatus() == ITargetConnection.CONNECT_IN_PROGRESS
				&& System.currentTimeMillis() < end && (monitor == null || !monitor.isCanceled())) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// Restores the interrupt so the caller still sees it.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	public void disconnect(ITargetConnection connection) {
		QconnConnectionThread thread;
		// Only the read is locked. Joining outside the lock keeps getConnectionStatus, which takes
		// the same lock, from blocking for up to 5 s.
		synchronized (connection) {
			thread = ((QconnTargetConnection) connection).thread;
		}
		// The ended thread stays in the field, so the status reads NOT_CONNECTED and the next
		// connect replaces it.
		if (thread != null) {
			thread.disconnect();
			try {
				// Returns after the timeout even if the thread has not ended.
				thread.join(TIMEOUT_DISCONNECT);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public IStatus getConnectionStatus(ITargetConnection connection) {
		return connection.getConnectionStatus();
	}

	private static CoreException error(String message) {
		return new CoreException(new Status(IStatus.ERROR, QConnCorePlugin.PLUGIN_ID, message));
	}
}
