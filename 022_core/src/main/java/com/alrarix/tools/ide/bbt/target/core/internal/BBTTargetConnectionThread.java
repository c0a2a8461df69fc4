package com.alrarix.tools.ide.bbt.target.core.internal;

import com.alrarix.tools.bbt.core.targets.ITargetCredentials;
import com.alrarix.tools.bbt.core.targets.credentials.PersistedTargetCredentialsProvider;
import com.alrarix.tools.bbt.qconndoor.IConnectionRegistry;
import com.alrarix.tools.bbt.qconndoor.ISecureTargetConnection;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.IRTASCredentialsProviderRegistry;
import com.alrarix.tools.bbt.qconndoor.internal.settings.RTASCredentials;
import com.alrarix.tools.bbt.qconndoor.internal.settings.RTASSetting;
import com.alrarix.tools.bbt.qconndoor.internal.target.SecureTargetConnectionException;
import com.alrarix.tools.bbt.qconndoor.settings.IRTASSetting;
import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;
import com.alrarix.tools.bbt.qconndoor.settings.ISettingsManager;
import com.alrarix.tools.ide.bbt.target.core.BBTTargetPreferences;
import com.alrarix.tools.ide.target.core.ITargetConfiguration;
import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.TargetCorePlugin;
import com.alrarix.tools.ide.target.qconn.internal.core.QconnConnectionThread;
import com.alrarix.tools.ide.target.qconn.internal.core.QconnTargetConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * This class is the connection thread for BBT target connections.
 */
public class BBTTargetConnectionThread extends QconnConnectionThread {

    /** The target descriptor representing the target type this connection belongs to */
    private BBTTargetDescriptor descriptor = null;
    
    /** The current underlying connection to the target */
    private ISecureTargetConnection currentConnection = null;
    
    /**
     * Construct a target connection thread.
     * 
     * @param connection the connection this thread is associated with.  This must provide the
     * descriptor which in turn provides the target on which to connect to.
     * @throws IllegalArgumentException if the descriptor provided by the target configuration of the connection
     * is not a supported target descriptor.
     */
    public BBTTargetConnectionThread(QconnTargetConnection connection) {
        super(connection);
        ITargetConfiguration targetConfiguration = connection.getTargetConfiguration();
        if(targetConfiguration instanceof BBTTargetConfiguration)
        {
            BBTTargetConfiguration bbtTargetConfiguration = (BBTTargetConfiguration)targetConfiguration;
            // The cast assumes a BBTTargetConfiguration always carries a BBTTargetDescriptor.
            descriptor = (BBTTargetDescriptor)bbtTargetConfiguration.getDescriptor();
        }
        // Fails at construction so that the connect methods can rely on descriptor being non-null.
        if (descriptor == null)
        {
            throw new IllegalArgumentException("Invalid connection, could not determine BBT target descriptor from connection");
        }
    }

    /**
     * Performs a BBT connect sequence.
     * <ol>
     *     <li>returns OK if an underlying connection is already present and connected.</li>
     *     <li>retrieves device credentials, canceling if credentials are not provided.</li>
     *     <li>performs the IConnectionRegistry#preConnect method.</li>
     *     <li>loads the public SSH key required to authenticate with the remote host, returning an error status if not found.</li>
     *     <li>if the target is root, prepares the RTAS settings and credentials.</li>
     *     <li>performs the IConnectionRegistry#createConnectionToTarget method.</li>
     * </ol>
     * @return the status of the connection attempt.
     */
    @Override
    protected synchronized IStatus initializeConnectionRequirements() {
        // Repeated calls while connected do nothing, so credentials and the key are not reloaded.
        if(currentConnection != null && currentConnection.isConnected())
        {
            //There is already a connection and it is connected.  Just return OK status
            return Status.OK_STATUS; 
        }
        // Marked in progress before any early return, so cancel and error paths leave this status
        // for resetFlags to clear.
        connectionStatus = ITargetConnection.CONNECT_IN_PROGRESS;
        
        //Load target credentials; cancel if none are available.
        ITargetCredentials credentials = PersistedTargetCredentialsProvider.getTargetCredentials(descriptor, false);
        if(credentials == null)
        {
            return new Status(IStatus.CANCEL, "com.alrarix.tools.bbt.core", "credentials required");
        }
        
        // Registers the hostname with port 4455 and the stored password before the pre-connect.
        ISecureTargetSetting security = ISettingsManager.INSTANCE.addTargetSetting(
                descriptor.getHostname(),
                4455,
                2,
                credentials.getPassword(),
                false);
        
        boolean successfulPreConnect = IConnectionRegistry.INSTANCE.preConnect(security, false);
        
        if (!successfulPreConnect)
        {
            // A failed pre-connect after an earlier connection is reported as a lost connection
            // rather than a first-time failure.
            if(wasConnected())
            {
                return ITargetConnection.CONNECTION_LOST;
            }
            else
            {
                return new Status(IStatus.CANCEL, TargetCorePlugin.getUniqueIdentifier(), -1, "Unable to connect.  Ensure USB cable or Wi-Fi is connected, IP address is correct, and development mode is enabled." , null);
            }
        }
        
        //Load SSH key for authentication.
        String keyPath = BBTTargetPreferences.getSSHPublicKeyPath();
        File keyFile = keyPath == null ? null : new File(keyPath);
        // Each failure after a successful pre-connect must call abortPreConnect so the pending
        // pre-connect is not left open.
        if(keyFile == null || !keyFile.exists())
        {
            IConnectionRegistry.INSTANCE.abortPreConnect(security);
            return new Status(IStatus.ERROR, "com.alrarix.tools.bbt.core", "SSH key does not exist");
        }
        byte[] sshCredentials = null;
        FileInputStream inputStream = null;
        try
        {
            // The buffer is sized from the file length, so a file over Integer.MAX_VALUE bytes
            // would give a wrong size.
            sshCredentials = new byte[(int)keyFile.length()];
            inputStream = new FileInputStream(keyFile);
            inputStream.read(sshCredentials);
        }
        catch (Exception ex)
        {
            IConnectionRegistry.INSTANCE.abortPreConnect(security);
            return new Status(IStatus.ERROR, "com.alrarix.tools.bbt.core", "unable to load SSH key", ex);
        }
        finally
        {
            if(inputStream != null)
            {
                try {
                    // Close errors are ignored because the key bytes are already read or the
                    // failure is already returned.
                    inputStream.close();
                } catch (IOException ignore){}
            }
        }
        
        //Setup RTAS settings for root target
        IRTASSetting rtasSetting = null;
        // RTAS settings apply only to root targets; otherwise rtasSetting stays null and is passed
        // as such.
        if(descriptor.isRoot())
        {
            rtasSetting = new RTASSetting(descriptor.getRTASServer(), descriptor.getRTASPort());
            IRTASCredentialsProviderRegistry.INSTANCE.setCredentials(
                    rtasSetting, 
                    new RTASCredentials(
                        descriptor.getRTASUser(), 
                        RIMNETCredentialsProvider.INSTANCE.getTargetCredentials(descriptor, false)));
        }
        
        //Connect now.
        try
        {
            currentConnection = IConnectionRegistry.INSTANCE.createConnectionToTarget(security, sshCredentials, false, rtasSetting);
        }
        catch(Exception ex)
        {
            IConnectionRegistry.INSTANCE.abortPreConnect(security);
            int severity = IStatus.ERROR;
            String message = ex.getLocalizedMessage();
            // Exceptions without a message are reported by their class name instead.
            if (message != null) {
                // Swap message with more user-friendly niceties if we can figure this is simply an auth failure
                if(ex instanceof SecureTargetConnectionException)
                {
                    // Known failures are lowered to CANCEL with a hint for the user; other
                    // failures stay ERROR.
                    if (looksLikeAuthenticationFailure(ex))
                    {
                        severity = IStatus.CANCEL;
                        message += "  Please re-enter your password and try again.";
                    }
                    else if (looksLikeBackoffPeriod(ex))
                    {
                        severity = IStatus.CANCEL;
                        message += "  Possibly due to the device's 10 second backoff period since last connection, please try again.";
                    }
                    else if (looksLikeMaxAttempts(ex))
                    {
                        severity = IStatus.CANCEL;
                        message += "  Please lock then unlock your device using its own screen, then try again.";
                    }
                }
            } else {
                message = ex.getClass().getSimpleName();
            }
            return new Status(severity, "com.alrarix.tools.bbt.core", message);
        }
        return Status.OK_STATUS;
    }

    /**
     * This message compares the message of the failure against a list of likely messages
     * which indicate the underlying issue was a problem using the current password specified.
     * @param ex the exception got upon establishing connection, which represents the failure to
     * connect.
     * @return true if it matches likely failure results for an attempt to use incorrect password.
     */
    private boolean looksLikeAuthenticationFailure(final Exception ex) {
        boolean ret = false;
        String msg = ex.getMessage();
        if (msg != null) {
            // Lower-casing makes this check case-insensitive; the backoff and max-attempt checks
            // are not.
            msg = msg.toLowerCase();
            // A refused connection counts as an authentication failure only when the message also
            // mentions the device password.
            if (msg.contains("password you provided is incorrect") || (msg.contains("connection refused") && msg.contains("device password"))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                ret = true;
            }
        }
        return ret;
    }
    /**
     * This message compares the message of the failure against a list of likely messages
     * which indicate the underlying issue was too recent a connection attempt.
     * @param ex the exception got upon establishing connection, which represents the failure to
     * connect.
     * @return true if it matches likely failure results for an attempt placed too soon 
     * following previous failed attempt.
     */
    private boolean looksLikeBackoffPeriod(final Exception ex)
    {
        String msg = ex.getMessage();
        // Any network error is treated as the backoff case, since the check is only a substring
        // match.
        if(msg != null && msg.contains("network error occurred"))
        {
            return true;
        }
        return false;
    }
    /**
     * This message compares the message of the failure against a list of likely messages
     * which indicate the underlying issue was too many bad auth tokens sent to device in
     * short period of time.
     * @param ex the exception got upon establishing connection, which represents the failure to
     * connect.
     * @return true if it matches likely failure results for too may bad auth tokens 
     * presented in short period of time.
     */
    private boolean looksLikeMaxAttempts(final Exception ex)
    {
        String msg = ex.getMessage();
        // Case-sensitive match on the exact message text.
        if(msg != null && msg.contains("Maximum number of attempts exceeded"))
        {
            return true;
        }
        return false;
    }
    
    /**
     * Keeps the current underlying connection alive, if there is one.
     */
    @Override
    protected synchronized void maintainConnectionRequirements() {
        //We appear to have a connection, now ensure it is alive.
        if ( currentConnection != null) {
            // Runs only while a connection exists; a null connection means nothing to maintain.
            currentConnection.keepAlive();
        }
    }

    /**
     * Closes the underlying connection and removes it.
     */
    @Override
    protected synchronized void disposeConnectionRequirements() {
        if(currentConnection != null)
        {
            currentConnection.close();
            // Clearing the field lets the next initialize build a new connection instead of
            // returning early.
            currentConnection = null;
        }
    }
    
    /**
     * resets internal flags used by this connection base on current connection status.
     */
    public synchronized void resetFlags() {
        // This compares object identity, so only the shared OK_STATUS instance keeps the current
        // status.
        if(connectionStatus != Status.OK_STATUS)
        {
            connectionStatus = ITargetConnection.NOT_CONNECTED;
        }
    }
}
