/*
 * Keeps the secure-target connections that were authenticated, keyed by their setting, and builds
 * new ones in a fixed order. First an RTAS connection is obtained. It comes from the given
 * setting, or from the settings manager's list, or is a local one when that list is empty. Then
 * the target socket is connected, with one retry at the target's protocol version on a mismatch.
 * The target is authenticated through the RTAS connection, which is then closed. Stored
 * connections are announced to listeners on create and close, and a single error buffer, fed by a
 * log listener, supplies exception messages.
 */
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

public class ConnectionRegistry implements IConnectionRegistry {

    /**
     * Keyed by setting equality, so a second successful create for an equal setting replaces the
     * stored entry.
     */
    Map<ISecureTargetSetting, ISecureTargetConnection> activeTargetConnections = new HashMap<ISecureTargetSetting, ISecureTargetConnection>();
    Set<IConnectionRegistryListener> listeners = new HashSet<IConnectionRegistryListener>();
    private final String[] lastError = {null};
    private boolean errorListenerAdded;

    @Override
    public Collection<ISecureTargetConnection> getTargetConnections() {
        // HashMap.values() is a view backed by the map, so callers see later puts and removals.
        return activeTargetConnections.values();
    }

    @Override
    public ISecureTargetConnection getActiveConnectionForTarget(ISecureTargetSetting setting) {
        return activeTargetConnections.get(setting);
    }

    @Override
    public ISecureTargetConnection createConnectionToTarget(ISecureTargetSetting setting, byte[] sshKey,
            boolean autoManage) throws MismatchedSecureTargetVersionException, SecureTargetConnectionException {
        return createConnectionToTarget(setting, sshKey, autoManage, null);
    }

    @Override
    public ISecureTargetConnection createConnectionToTarget(ISecureTargetSetting setting, byte[] sshKey,
            boolean autoManage, IRTASSetting rtasSetting)
                    throws MismatchedSecureTargetVersionException, SecureTargetConnectionException {
        // A one-element array lets the anonymous listener, registered once per registry, write to
        // it. It is cleared at the start of each call, so it keeps the last ERROR message logged
        // while this method runs, and that message becomes the exception text, with a generic
        // fallback when none was logged.
        final String[] error = lastError;
        error[0] = null;
        // The listener is registered only once per registry instance; afterwards it keeps copying
        // every ERROR message into the shared buffer, even between calls.
        if (!errorListenerAdded) {
            errorListenerAdded = true;
            ILog.INSTANCE.addLoggingListener(new ILogListener() {
                @Override
                public void log(ILog.LoggingLevel level, String message) {
                    if (level == ILog.LoggingLevel.ERROR) {
                        error[0] = message;
                    }
                }
            });
        }
        // Null means every configured RTAS server failed to connect or authenticate; the last
        // ERROR logged during that attempt becomes the message.
        IRTASConnection rtasConnection = getRTASConnection(rtasSetting);
        if (rtasConnection == null) {
            throw new SecureTargetConnectionException(error[0] != null ? error[0] : "An unknown error occurred");
        }
        ISecureTargetConnection targetConnection;
        targetConnection = new SecureTargetSocketConnection(setting, autoManage);
        ILog.INSTANCE.log(ILog.LoggingLevel.INFO,
                "Connecting to target " + setting.getHostname() + ":" + setting.getPort());
        try {
            if (HRESULT.OK != targetConnection.connect()) {
                throw new SecureTargetConnectionException(error[0] != null ? error[0] : "An unknown error occurred");
            }
        } catch (MismatchedSecureTargetVersionException e) {
            ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG,
                    "TargetConnection: Target is using version " + e.getExpectedVersion());
            if (!isVersionSupported(e.getExpectedVersion())) {
                ILog.INSTANCE.log(ILog.LoggingLevel.ERROR,
                        "This version of the tool does not support the target you are connecting to.");
                throw e;
            }
            ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG,
                    "TargetConnection: Connecting to target using protocol version " + e.getExpectedVersion());
            // This changes the caller's setting object, so the adopted version stays with it for
            // later connections.
            setting.setVersion(e.getExpectedVersion());
            if (HRESULT.OK != targetConnection.connect()) {
                throw new SecureTargetConnectionException(error[0] != null ? error[0] : "An unknown error occurred");
            }
        }
        ILog.INSTANCE.log(ILog.LoggingLevel.INFO,
                "Authenticating with target " + setting.getHostname() + ":" + setting.getPort());
        // Authentication needs the RTAS connection still open, which is why it is closed only
        // afterwards.
        if (HRESULT.OK != targetConnection.authenticate(rtasConnection, sshKey)) {
            throw new SecureTargetConnectionException(error[0] != null ? error[0] : "An unknown error occurred");
        }
        rtasConnection.close();
        // The connection is stored and announced only after connect and authenticate both returned
        // OK.
        activeTargetConnections.put(setting, targetConnection);
        notifyConnectionCreated(setting, targetConnection);
        return targetConnection;
    }

    private boolean isVersionSupported(int targetVersion) {
        // Versions up to 2 are accepted, so 0, 1 and 2 give true and 3 gives false.
        if (targetVersion <= 2) {
            // The version required by the target is less than or equal to the version supported by this client.
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void closeTargetConnection(ISecureTargetSetting setting) {
        // An unknown setting is a no-op, with no close and no notification.
        ISecureTargetConnection secureTargetConnection = activeTargetConnections.get(setting);
        if (secureTargetConnection != null) {
            secureTargetConnection.close();
            activeTargetConnections.remove(setting);
            notifyConnectionClosed(setting);
        }
    }

    @Override
    public void addConnectionRegistryListener(IConnectionRegistryListener l) {
        listeners.add(l);
    }

    @Override
    public void removeConnectionRegistryListener(IConnectionRegistryListener l) {
        listeners.remove(l);
    }

    private void notifyConnectionCreated(ISecureTargetSetting setting, ISecureTargetConnection connection) {
        // Listeners run in HashSet order, which is unspecified, and an exception from one stops
        // the rest.
        for (IConnectionRegistryListener l : listeners) {
            l.connectionCreated(setting, connection);
        }
    }

    private void notifyConnectionClosed(ISecureTargetSetting setting) {
        for (IConnectionRegistryListener l : listeners) {
            l.connectionClosed(setting);
        }
    }

    /**
     * An explicit setting narrows the search to that one server. Otherwise each configured server
     * is tried in collection order until one connects and authenticates.
     */
    private IRTASConnection getRTASConnection(IRTASSetting rtasSetting) {
        Collection<IRTASSetting> rtasSettings;
        if (rtasSetting != null) {
            rtasSettings = Collections.singleton(rtasSetting);
        } else {
            rtasSettings = ISettingsManager.INSTANCE.getRTASSettings();
        }
        // Only reachable with no explicit setting and an empty configured list; a local connection
        // is then used without any network step.
        if (rtasSettings.isEmpty()) {
            return new LocalRTASConnection();
        }
        IRTASConnection connection = null;
        for (IRTASSetting setting : rtasSettings) {
            connection = new RTASSocketConnection(setting);
            ILog.INSTANCE.log(ILog.LoggingLevel.INFO,
                    "Connecting to RTAS server " + setting.getHostname() + ":" + setting.getPort());
            // A server that fails to connect is skipped without trying credentials.
            if (HRESULT.OK != connection.connect()) {
                connection = null;
                continue;
            }
            ILog.INSTANCE.log(ILog.LoggingLevel.INFO,
                    "Authenticating with RTAS server " + setting.getHostname() + ":" + setting.getPort());
            IRTASCredentials credentials = null;
            HRESULT authenticateStatus = HRESULT.OK;
            int attempt = 1;
            // Attempt numbers start at 1 and rise by one per tried credential. The loop repeats
            // only while the provider keeps returning credentials and the server answers
            // BAD_LOGIN. For example, BAD_LOGIN on attempt 1 and no credentials on attempt 2 leave
            // the status at BAD_LOGIN, so this server is closed and the next one tried. If no
            // credentials come on attempt 1, the status keeps its initial OK and the connection is
            // returned.
            do {
                credentials = IRTASCredentialsProviderRegistry.INSTANCE.getCredentials(setting, attempt);
                if (credentials != null) {
                    authenticateStatus = connection.authenticate(credentials);
                    attempt++;
                }
            } while (credentials != null && authenticateStatus == HRESULT.BAD_LOGIN);

            if (HRESULT.OK == authenticateStatus) {
                return connection;
            }
            connection.close();
            connection = null;
        }
        // Every loop pass either returns or clears the connection, so reaching here always yields
        // null.
        return connection;
    }

    @Override
    public void closeAllConnections() {
        // Each connection is closed and any exception is swallowed so the rest still close.
        // Entries stay in the map and no listener is notified.
        for (ISecureTargetConnection connection : activeTargetConnections.values()) {
            try {
                connection.close();
            } catch (Exception e) {
                // nothing; keep going
            }
        }
    }
}
