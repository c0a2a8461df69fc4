package com.alrarix.tools.ide.target.core;

import com.alrarix.tools.ide.target.core.model.ITargetModel;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The connection to one target, made through the delegate of its configuration's type. Its
 * status is {@link #NOT_CONNECTED}, {@link #CONNECT_IN_PROGRESS}, an OK status once connected,
 * {@link #CONNECTION_LOST} after a connection broke, or the error that stopped a connection.
 */
public interface ITargetConnection {

	/**
	 * Codes 1 to 3 tell the fixed statuses apart. NOT_CONNECTED and CONNECT_IN_PROGRESS are INFO,
	 * so isOK() is false for them, yet they are not errors.
	 */
	IStatus NOT_CONNECTED = new Status(IStatus.INFO, TargetCorePlugin.PLUGIN_ID, 1, "Not connected", null); //$NON-NLS-1$

	IStatus CONNECT_IN_PROGRESS = new Status(IStatus.INFO, TargetCorePlugin.PLUGIN_ID, 2, "Connecting", null); //$NON-NLS-1$

	/**
	 * ERROR severity, so a check on isOK() treats a lost connection like a failed connect.
	 */
	IStatus CONNECTION_LOST = new Status(IStatus.ERROR, TargetCorePlugin.PLUGIN_ID, 3, "Connection lost", null); //$NON-NLS-1$

	/** @return the name of the target (its configuration's name) */
	String getName();

	ITargetConfiguration getTargetConfiguration();

	/** @return the model of the target's system, processes and threads */
	ITargetModel getTargetModel();

	boolean isConnected();

	IStatus getConnectionStatus();
}
