package com.alrarix.tools.bbt.qconndoor.internal;

import com.alrarix.tools.bbt.qconndoor.IConnectionRegistry;
import com.alrarix.tools.bbt.qconndoor.IConnectionRegistryListener;
import com.alrarix.tools.bbt.qconndoor.IRTASConnection;
import com.alrarix.tools.bbt.qconndoor.IRTASCredentials;
import com.alrarix.tools.bbt.qconndoor.ISecureTargetConnection;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.IRTASCredentialsProviderRegistry;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.LocalRTASConnection;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.RTASSocketConnection;
import com.alrarix.tools.bbt.qconndoor.internal.target.MismatchedSecureTargetVersionException;
import com.alrarix.tools.bbt.qconndoor.internal.target.SecureTargetConnectionException;
import com.alrarix.tools.bbt.qconndoor.internal.target.SecureTargetSocketConnection;
import com.alrarix.tools.bbt.qconndoor.logging.ILog;
import com.alrarix.tools.bbt.qconndoor.logging.ILog.LoggingLevel;
import com.alrarix.tools.bbt.qconndoor.logging.ILogListener;
import com.alrarix.tools.bbt.qconndoor.settings.IRTASSetting;
import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;
import com.alrarix.tools.bbt.qconndoor.settings.ISettingsManager;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps target connections in two stages keyed by setting: pre-connected ones waiting to
 * authenticate, and active ones after authentication succeeds. None of the maps or the listener
 * set is synchronized.
 */
public class ConnectionRegistry implements IConnectionRegistry {

	/**
	 * Holds the {@link ISecureTargetConnection}s that have been
	 * pre-connected, but not yet authenticated.
	 */
	private Map<ISecureTargetSetting, ISecureTargetConnection> preConnectedTargetConnections = new HashMap<ISecureTargetSetting, ISecureTargetConnection>();
	Map<ISecureTargetSetting, ISecureTargetConnection> activeTargetConnections = new HashMap<ISecureTargetSetting, ISecureTargetConnection>();
	Set<IConnectionRegistryListener> listeners = new HashSet<IConnectionRegistryListener>();
	private final String[] lastError = new String[1];
	private boolean errorListenerAdded;

	
	/**
	 * Returns the live values view of the active map, so it changes as connections are added or
	 * closed.
	 */
	public Collection<ISecureTargetConnection> getTargetConnections() {
		return activeTargetConnections.values();
	}

	public ISecureTargetConnection getActiveConnectionForTarget(ISecureTargetSetting target) {
		return activeTargetConnections.get(target);
	}
	
	public ISecureTargetConnection createConnectionToTarget(ISecureTargetSetting setting, byte[] sshKey, boolean autoManage) throws MismatchedSecureTargetVersionException, SecureTargetConnectionException {
		return createConnectionToTarget(setting, sshKey, autoManage, null);
	}

	/**
	 * Only a successful pre-connect is kept; a later createConnectionToTarget for the same setting
	 * reuses it instead of opening a new socket.
	 */
	public boolean preConnect(ISecureTargetSetting setting, boolean autoManage) {
		ISecureTargetConnection targetConnection = new SecureTargetSocketConnection(setting, autoManage);
		boolean isConnected = targetConnection.preConnect();
		if (isConnected) {
			preConnectedTargetConnections.put(setting, targetConnection);
		}
		return isConnected;
	}
	
	/**
	 * Order matters: a pre-connected target is taken out of the map before RTAS is tried, so an
	 * RTAS failure closes it and it is never left behind. The error listener is added on the first
	 * call only; the error it keeps is cleared at the start of each call.
	 */
	public ISecureTargetConnection createConnectionToTarget(ISecureTargetSetting setting, byte[] sshKey, boolean autoManage, IRTASSetting rtasSetting) throws MismatchedSecureTargetVersionException, SecureTargetConnectionException {
		// capture the last logged error so it can be reported on failure
		final String[] error = lastError;
		error[0] = null;
		if (!errorListenerAdded) {
			errorListenerAdded = true;
			// Keeps only the most recent ERROR message so failures below can report the real cause
			// instead of a generic text.
			ILog.INSTANCE.addLoggingListener(new ILogListener() {
				public void log(LoggingLevel level, String message) {
					if (level == LoggingLevel.ERROR) {
						error[0] = message;
					}
				}
			});
		}
		
		ISecureTargetConnection targetConnection = this.preConnectedTargetConnections.remove(setting);
		
		IRTASConnection rtasConnection = getRTASConnection(rtasSetting);
		
		if (rtasConnection == null) {
			String rtasError = "Failed to authenticate root access with RTAS server. ";
			if (error[0] != null) rtasError += error[0];
			if (targetConnection != null) {
				targetConnection.close();
			}
			throw new SecureTargetConnectionException(rtasError);
		}
		
		if (targetConnection == null) {
			// create a new target connection
			targetConnection = new SecureTargetSocketConnection(setting, autoManage);
		}

		
		ILog.INSTANCE.log(LoggingLevel.INFO, "Connecting to target " + setting.getHostname() 
				+ ":" + setting.getPort());
		try {

			// A version mismatch is retried once at the target's reported version when that
			// version is 2 or lower; the setting is updated so later connects start with that
			// version.
			if (HRESULT.OK != targetConnection.connect()) {
				throw new SecureTargetConnectionException(error[0] != null ? error[0] : "Unable to open connection to target.");
			}
		} catch (MismatchedSecureTargetVersionException e) {
			ILog.INSTANCE.log(LoggingLevel.DEBUG, "TargetConnection: Target is using version " + e.getExpectedVersion());
			if (!isVersionSupported(e.getExpectedVersion())) {
				ILog.INSTANCE.log(LoggingLevel.ERROR, "This version of the tool does not support the target you are connecting to.");
				throw e;
			}
			else {
				ILog.INSTANCE.log(LoggingLevel.DEBUG, "TargetConnection: Connecting to target using protocol version " + e.getExpectedVersion());
				setting.setVersion(e.getExpectedVersion());
				if (HRESULT.OK != targetConnection.connect()) {
					throw new SecureTargetConnectionException(error[0] != null ? error[0] : "Unable to open connection to target.");
				}
			}
		}
		
		
		ILog.INSTANCE.log(LoggingLevel.INFO, "Authenticating with target " + setting.getHostname() 
				+ ":" + setting.getPort());
		// The RTAS connection is passed to the target's authenticate call, so it must still be
		// open here and is closed only after success.
		if (HRESULT.OK != targetConnection.authenticate(rtasConnection, sshKey)) {
			throw new SecureTargetConnectionException(error[0] != null ? error[0] : "Unable to authenticate with target.");
		}
		
		// success -close rtas connection
		rtasConnection.close();
		
		// Only fully authenticated connections become active and trigger listener notification; a
		// second connection for the same setting replaces the first in the map without closing it.
		activeTargetConnections.put(setting, targetConnection);
		notifyConnectionCreated(setting, targetConnection);
		return targetConnection;
	}

	/**
	 * Versions at or below 2 are accepted, including zero and negative values.
	 */
	private boolean isVersionSupported(int targetVersion) {
		// we support any target with version <= 2
		if (targetVersion <= 2) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Aborts the preConnect on the given setting. 
	 * @param setting
	 */
	public void abortPreConnect(ISecureTargetSetting setting) {
		// Removing first means a second abort for the same setting does nothing.
		ISecureTargetConnection secureTargetConnection = this.preConnectedTargetConnections.remove(setting);
		if (secureTargetConnection != null) {
			// we're clearing the pre connected target
			secureTargetConnection.close();
		}
	}

	
	/**
	 * Listeners are told only when a connection was actually active for this target.
	 */
	public void closeTargetConnection(ISecureTargetSetting target) {
		ISecureTargetConnection targetConnection = activeTargetConnections.remove(target);
		if (targetConnection != null) {
			targetConnection.close();
			notifyConnectionClosed(target);
		}
	}

	public void addConnectionRegistryListener(IConnectionRegistryListener listener) {
		listeners.add(listener);
	}

	public void removeConnectionRegistryListener(IConnectionRegistryListener listener) {
		listeners.remove(listener);
	}

	private void notifyConnectionCreated(ISecureTargetSetting target, ISecureTargetConnection targetConnection) {
		for (IConnectionRegistryListener listener : listeners) {
			listener.connectionCreated(target, targetConnection);
		}
	}

	private void notifyConnectionClosed(ISecureTargetSetting target) {
		for (IConnectionRegistryListener listener : listeners) {
			listener.connectionClosed(target);
		}
	}

	/**
	 * @param rtasSetting the rtas setting to use for obtaining an RTAS connection. May be {@code null} to use
	 * 						the configured rtas settings.
	 * @return an connected and authenticated {@link IRTASConnection} if one can be obtained 
	 * or {@code null} otherwise.
	 */
	private IRTASConnection getRTASConnection(IRTASSetting rtasSetting) {
		
		Collection<IRTASSetting> rtasSettings = rtasSetting != null 
				? Collections.singleton(rtasSetting)
				:ISettingsManager.INSTANCE.getRTASSettings(); 
				
		if (rtasSettings.isEmpty()) {
			// no rtas configuration use default which is localhost
			return new LocalRTASConnection();
		}

		IRTASConnection connection = null;
		// iterate through settings until a connection is established
		for (IRTASSetting setting : rtasSettings) {
			connection = new RTASSocketConnection(setting);
			ILog.INSTANCE.log(LoggingLevel.INFO, "Connecting to RTAS server " + setting.getHostname() 
					+ ":" + setting.getPort());
			if (HRESULT.OK != connection.connect()) {
				connection = null;
			}
			else {
				
				ILog.INSTANCE.log(LoggingLevel.INFO, "Authenticating with RTAS server " + setting.getHostname() 
						+ ":" + setting.getPort());
				
				IRTASCredentials credentials = null;
				HRESULT authenticateStatus = HRESULT.OK;

				// If no credentials are provided, the status stays OK, so a connected server
				// counts as authenticated without any credentials being sent.
				// Credentials are asked for again, with the next attempt number, after each BAD_LOGIN.
				int attempt = 1;
				do {
					credentials = IRTASCredentialsProviderRegistry.INSTANCE.getCredentials(setting, attempt++);
					if (credentials != null) {
						authenticateStatus = connection.authenticate(credentials);
					}
				} while (credentials != null && authenticateStatus == HRESULT.BAD_LOGIN);

				if (HRESULT.OK == authenticateStatus) {
					// connected found
					break;
				}
				else {
					// try next in list
					connection.close();
					connection = null;
				}
			} 
		}

		return connection;
	}
	
	/**
	 * Errors from one close do not stop the rest. The active map is not cleared, and listeners are
	 * not notified.
	 */
	public void closeAllConnections() {
		for (ISecureTargetConnection targetConnection : this.activeTargetConnections.values()) {
			try {
				targetConnection.close();
			}
			catch (Exception e) {
				// keep closing
			}
		}
	}

}
