package com.alrarix.tools.bbt.qconndoor;

import com.alrarix.tools.bbt.qconndoor.internal.ConnectionRegistry;
import com.alrarix.tools.bbt.qconndoor.internal.target.MismatchedSecureTargetVersionException;
import com.alrarix.tools.bbt.qconndoor.internal.target.SecureTargetConnectionException;
import com.alrarix.tools.bbt.qconndoor.settings.IRTASSetting;
import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;

import java.util.Collection;

/**
 * An abstraction of the connection registry. The registry contains connections which are secured to trusted targets.
 */
public interface IConnectionRegistry {
	/**
	 * A single shared registry built when the interface is loaded; every caller sees the same
	 * connections.
	 */
	IConnectionRegistry INSTANCE = new ConnectionRegistry();
	/**
	 * Get all active connections in the registry.
	 * @return the active connections.
	 */
	Collection<ISecureTargetConnection> getTargetConnections();
	
	/**
	 * Get the active target connection, if any, for the specified target settings.
	 * The connection object is only returned if the connection is in a active state - queried via {@link ISecureTargetConnection#isConnected()}.
	 * @param targetSettings the target settings.
	 * @return the active connection or null if no active connection is known.
	 */
	ISecureTargetConnection getActiveConnectionForTarget(ISecureTargetSetting targetSettings);

	/**
	 * Authenticate with the target to exchange RSA keys but don't actually establish the connection yet. 
	 * @param targetSettings settings of the target to pre-connect with.
	 * @return true if successful otherwise false.
	 */
	public boolean preConnect(ISecureTargetSetting targetSettings, boolean force);
	
	/**
	 * Abort a previously established pre connection.
	 * @param settings settings to abort.
	 */
	public void abortPreConnect(ISecureTargetSetting settings);
	
	/**
	 * Create a new connection to the target. 
	 * A connection is a secure, encrypted, authorized session to a target that allows remote commands and services to be sent usually through an SSH tunnel.
	 * If a connection is already established to the target with the same settings the connection will be reused.
	 * The connection is registered such that it can be retrieved later through the use of {@link #getActiveConnectionForTarget(ISecureTargetSetting)}
	 * @param settings of the target to connect with as per {@link ISecureTargetConnection#getSettings()}
	 * @param publicKey the public SSH key to install on the target or null if none is to be used
	 * @param setting the settings of the target's RTAS.
	 * @return the new connection object if successful otherwise null.
	 * @throws SecureTargetConnectionException if a failure occurs.
	 * @throws MismatchedSecureTargetVersionException if a mismatched version exception occurs.
	 */
	public ISecureTargetConnection createConnectionToTarget(ISecureTargetSetting settings, byte[] publicKey, boolean force, IRTASSetting setting) throws MismatchedSecureTargetVersionException, SecureTargetConnectionException;

	/**
	 * Create a new connection to the target. 
	 * A connection is a secure, encrypted, authorized session to a target that allows remote commands and services to be sent usually through an SSH tunnel.
	 * If a connection is already established to the target with the same settings the connection will be reused.
	 * The connection is registered such that it can be retrieved later through the use of {@link #getActiveConnectionForTarget(ISecureTargetSetting)}
	 * @param settings of the target to connect with as per {@link ISecureTargetConnection#getSettings()}
	 * @param publicKey the public SSH key to install on the target or null if none is to be used
	 * @return the new connection object if successful otherwise null.
	 * @throws SecureTargetConnectionException if a failure occurs.
	 * @throws MismatchedSecureTargetVersionException if a mismatched version exception occurs.
	 */
	public ISecureTargetConnection createConnectionToTarget(ISecureTargetSetting settings, byte[] publicKey, boolean force) throws MismatchedSecureTargetVersionException, SecureTargetConnectionException;

	/**
	 * Close an established connection to the target, the connection will be unregistered. 
	 * The connection is only removed if no threads are waiting on the connection (ie: all threads are queued to use the connection) and
	 * the reference count for the connection is 0 (ie: no one has the connection open).
	 * If successful the open SSH tunnels to the target will be removed.
	 * @param settings settings of the target connection to close.
	 */
	public void closeTargetConnection(ISecureTargetSetting settings);

	/**
	 * Listeners get notice of registry changes; add and remove calls should be paired so that none
	 * remain after use.
	 */
	public void addConnectionRegistryListener(IConnectionRegistryListener listener);
	
	/**
	 * Removing a listener that was never added is not defined by this interface.
	 */
	public void removeConnectionRegistryListener(IConnectionRegistryListener listener);

	/**
	 * Closes every registered connection; the reference-count and waiting-thread rules of
	 * closeTargetConnection describe single closes, and this method does not state whether it
	 * applies them.
	 */
	public void closeAllConnections();
}
