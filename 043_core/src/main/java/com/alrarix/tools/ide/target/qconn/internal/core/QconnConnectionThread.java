package com.alrarix.tools.ide.target.qconn.internal.core;

import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.model.DataKey;
import com.alrarix.tools.ide.target.core.model.IDataKeyList;
import com.alrarix.tools.ide.target.qconn.core.QConnCorePlugin;
import com.alrarix.tools.ide.utils.target.IQConnDescriptor;
import com.alrarix.tools.ide.utils.target.QConnSocket;
import com.alrarix.tools.ide.utils.target.TargetServiceSysInfo;

import java.io.IOException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Makes and keeps a target-agent connection: it meets what the target needs before the agent
 * answers ({@link #initializeConnectionRequirements()}, nothing here), opens a connection to the
 * agent, and then asks the agent every few seconds whether it is still there, keeping the
 * requirements alive. A connection that breaks is {@link ITargetConnection#CONNECTION_LOST} and
 * is made again until the target is disconnected; a first connection that fails ends the thread
 * with its error.
 */
public class QconnConnectionThread extends Thread {

	/**
	 * Both loops wait this many milliseconds: between liveness checks, and before each reconnect
	 * attempt.
	 */
	private static final int INTERVAL = 3000;
	/**
	 * A read that gets no answer within 5000 ms fails, so a silent agent is noticed after about 5
	 * s rather than never.
	 */
	private static final int TIMEOUT = 5000;

	protected final QconnTargetConnection connection;
	/**
	 * Starts as CONNECT_IN_PROGRESS so that a waiting connect keeps polling until the first
	 * attempt settles.
	 */
	protected volatile IStatus connectionStatus = ITargetConnection.CONNECT_IN_PROGRESS;
	private volatile boolean stopping;
	private volatile boolean connected;
	private volatile QConnSocket socket;

	public QconnConnectionThread(QconnTargetConnection connection) {
		super("Target connection " + connection.getName()); //$NON-NLS-1$
		// A daemon, so a connection left open does not keep the VM running.
		setDaemon(true);
		this.connection = connection;
	}

	public IStatus getConnectionStatus() {
		return connectionStatus;
	}

	/** @return whether the connection was made once */
	protected boolean wasConnected() {
		return connected;
	}

	/** Readies the target before the agent is reached; the status says whether to go on. */
	protected IStatus initializeConnectionRequirements() {
		return Status.OK_STATUS;
	}

	/** Keeps what {@link #initializeConnectionRequirements()} readied alive. */
	protected void maintainConnectionRequirements() {
	}

	/** Lets go of what {@link #initializeConnectionRequirements()} readied. */
	protected void disposeConnectionRequirements() {
	}

	@Override
	public void run() {
		while (!stopping) {
			IStatus status = initializeConnectionRequirements();
			if (!status.isOK()) {
				setStatus(status);
				// Only CONNECTION_LOST from the requirements is retried after a pause. Any other
				// failure ends the thread with that status, not NOT_CONNECTED.
				if (status == ITargetConnection.CONNECTION_LOST && pause()) {
					continue;
				}
				return;
			}
			TargetServiceSysInfo agent;
			try {
				agent = open();
			} catch (IOException e) {
				disposeConnectionRequirements();
				// Once the connection was made, a failed reopen counts as lost and is retried. The
				// loop condition stops it after a disconnect.
				if (connected) {
					setStatus(ITargetConnection.CONNECTION_LOST);
					pause();
					continue;
				}
				// A disconnect closes the socket and makes open throw, so the thread ends
				// NOT_CONNECTED rather than with an error.
				if (stopping) {
					break;
				}
				IQConnDescriptor target = connection.getQConnDescriptor();
				setStatus(new Status(IStatus.ERROR, QConnCorePlugin.PLUGIN_ID, "Cannot reach the target agent at " //$NON-NLS-1$
						+ target.getHostName() + ":" + target.getPort() + ": " + e.getMessage(), e)); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}
			connected = true;
			setStatus(Status.OK_STATUS);
			connection.getTargetModel().getSystem().createRefreshRequest(new DataKey[] { IDataKeyList.sysCPU }).start();
			// Each pass waits first and then pings with getCPU, so the agent is asked about every
			// 3 s.
			while (pause()) {
				maintainConnectionRequirements();
				try {
					agent.getCPU();
				} catch (IOException e) {
					// A read broken by disconnect closing the socket is not reported as lost.
					if (!stopping) {
						setStatus(ITargetConnection.CONNECTION_LOST);
					}
					break;
				}
			}
			agent.dispose();
			disposeConnectionRequirements();
		}
		setStatus(ITargetConnection.NOT_CONNECTED);
	}

	private TargetServiceSysInfo open() throws IOException {
		QConnSocket opened = new QConnSocket(connection.getQConnDescriptor());
		// The socket is published before the first read so that disconnect can close it and end a
		// read that would otherwise block for up to TIMEOUT.
		socket = opened;
		try {
			opened.setSoTimeout(TIMEOUT);
			TargetServiceSysInfo agent = new TargetServiceSysInfo(opened);
			// The first answer proves the agent is there. On failure the socket is closed before
			// the error is rethrown.
			agent.getCPU();
			return agent;
		} catch (IOException e) {
			opened.close();
			throw e;
		}
	}

	/** Waits an interval; @return false once the thread is told to stop */
	private boolean pause() {
		try {
			Thread.sleep(INTERVAL);
		} catch (InterruptedException e) {
			// told to stop
		}
		return !stopping;
	}

	/** Ends the connection; the thread then ends with {@link ITargetConnection#NOT_CONNECTED}. */
	void disconnect() {
		// Set before the close and the interrupt, so the thread sees it as soon as it wakes.
		stopping = true;
		QConnSocket open = socket;
		if (open != null) {
			open.close();
		}
		interrupt();
	}

	private void setStatus(IStatus status) {
		// Compares identity, so an unchanged status object (for example, repeated CONNECTION_LOST)
		// fires no new event.
		if (connectionStatus != status) {
			connectionStatus = status;
			connection.statusChanged();
		}
	}
}
