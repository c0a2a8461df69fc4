package com.alrarix.tools.ide.bbt.target.ui.internal.actions;

import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.ITargetConnectionDelegate;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;

/**
 * Connects a device target through its connection type. With wait, it returns once the target is
 * connected or the connection has failed, showing why it failed.
 */
public class ConnectBBTTargetAction extends Action {

	/**
	 * Passed to connect only when waiting; without wait, connect gets 0, no monitor and false.
	 */
	private static final int TIMEOUT = 60000;

	private final Shell shell;
	private final ITargetConnection connection;
	private final boolean wait;

	public ConnectBBTTargetAction(Shell shell, ITargetConnection connection, boolean wait) {
		super("Connect"); //$NON-NLS-1$
		this.shell = shell;
		this.connection = connection;
		this.wait = wait;
	}

	@Override
	public void run() {
		final ITargetConnectionDelegate delegate;
		try {
			delegate = connection.getTargetConfiguration().getType().getDelegate();
		} catch (CoreException e) {
			ErrorDialog.openError(shell, getText(), null, e.getStatus());
			return;
		}
		if (!wait) {
			// The result is not checked here, so a failed connection without wait shows no
			// message.
			delegate.connect(connection, null, 0, false);
			return;
		}
		try {
			// Forked and cancelable. An InterruptedException from the runnable ends the action
			// silently.
			new ProgressMonitorDialog(shell).run(true, true, monitor -> {
				monitor.beginTask(NLS.bind("Connecting to {0}", connection.getName()), IProgressMonitor.UNKNOWN); //$NON-NLS-1$
				delegate.connect(connection, monitor, TIMEOUT, true);
				monitor.done();
			});
		} catch (InvocationTargetException e) {
			// String.valueOf turns a null cause message into the text "null".
			MessageDialog.openError(shell, getText(), String.valueOf(e.getCause().getMessage()));
			return;
		} catch (InterruptedException e) {
			return;
		}
		IStatus status = connection.getConnectionStatus();
		// Compared by identity with the shared CONNECT_IN_PROGRESS status, so a connection still
		// in progress after the wait shows no error.
		if (!connection.isConnected() && status != ITargetConnection.CONNECT_IN_PROGRESS) {
			MessageDialog.openError(shell, NLS.bind("Connecting to {0}", connection.getName()), status.getMessage()); //$NON-NLS-1$
		}
	}
}
