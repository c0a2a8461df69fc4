package com.alrarix.tools.bbt.qconndoor;

import com.alrarix.tools.bbt.qconndoor.internal.ConnectionRegistry;
import com.alrarix.tools.bbt.qconndoor.internal.target.MismatchedSecureTargetVersionException;
import com.alrarix.tools.bbt.qconndoor.internal.target.SecureTargetConnectionException;
import com.alrarix.tools.bbt.qconndoor.settings.IRTASSetting;
import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;

import java.util.Collection;

/**
 * Registry for existing connections.
 */
public interface IConnectionRegistry {
    
    /**
     * One shared registry, created when this interface is first initialized. Callers that use
     * INSTANCE see the same registered connections and listeners, and closeAllConnections on it
     * closes all of them.
     */
    public static final IConnectionRegistry INSTANCE = new ConnectionRegistry();

    /**
     * Returns the registered connections
     */
    public Collection<ISecureTargetConnection> getTargetConnections();

    /**
     * Returns an established connection with the target or null if no connection exists.
     * 
     * @param targetSetting the target to check for connections
     * @return an established connection with the target or null if no connection exists
     */
    public ISecureTargetConnection getActiveConnectionForTarget(ISecureTargetSetting targetSetting);

    /**
     * Creates and registers a new secure target connection with the supplied target.
     * 
     * @param target
     *            the target to make the secure connection to
     * @param sshPublicKey
     *            the public key to be installed with the connection
     * @param retryOnTimeout
     *            true to retry a failed connection if a timeout occurs
     * @return an interface allowing control of the newly created connection
     * @throws MismatchedSecureTargetVersionException
     *             if the version supplied does not match the version on the target
     * @throws SecureTargetConnectionException
     *             if a connection could not be established with the supplied target settings
     * @nooverride This method is not intended to be re-implemented or extended by clients.
     */
    public ISecureTargetConnection createConnectionToTarget(ISecureTargetSetting target, byte[] sshPublicKey, boolean retryOnTimeout) throws MismatchedSecureTargetVersionException, SecureTargetConnectionException;

    /**
     * Creates and registers a new secure target connection with the supplied target.
     * 
     * @param target
     *            the target to make the secure connection to
     * @param sshPublicKey
     *            the public key to be installed with the connection
     * @param retryOnTimeout
     *            true to retry a failed connection if a timeout occurs
     * @param rtasSetting which helps in establishing RTAS connection
     * @return an interface allowing control of the newly created connection
     * @throws MismatchedSecureTargetVersionException
     *             if the version supplied does not match the version on the target
     * @throws SecureTargetConnectionException
     *             if a connection could not be established with the supplied target settings
     * @nooverride This method is not intended to be re-implemented or extended by clients.
     */
    public ISecureTargetConnection createConnectionToTarget(ISecureTargetSetting target, byte[] sshPublicKey, boolean retryOnTimeout, IRTASSetting rtasSetting) throws MismatchedSecureTargetVersionException, SecureTargetConnectionException;

    /**
     * Closes the existing connection with the supplied target.  If there is no connection it has no effect.
     * 
     * @param target the target to close the connection to
     * @nooverride This method is not intended to be re-implemented or extended by clients.
     */
    public void closeTargetConnection(ISecureTargetSetting target);

    /**
     * Adds a {@link IConnectionRegistryListener} to the registry.
     * @param connectionRegistryListener a new instance of the {@link IConnectionRegistryListener} to be added.
     * @nooverride This method is not intended to be re-implemented or extended by clients.
     */
    public void addConnectionRegistryListener(IConnectionRegistryListener connectionRegistryListener);

    /**
     * Removes a {@link IConnectionRegistryListener} from the registry.
     * @param connectionRegistryListener The instance of the {@link IConnectionRegistryListener} to be removed.
     * @nooverride This method is not intended to be re-implemented or extended by clients.
     */
    public void removeConnectionRegistryListener(IConnectionRegistryListener connectionRegistryListener);

    /**
     * Closes all existing connections.  Call this method before disposing of this object.
     */
    public void closeAllConnections();
}
