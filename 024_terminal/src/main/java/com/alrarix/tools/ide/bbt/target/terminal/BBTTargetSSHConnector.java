/*
 * Opens an SSH terminal to a BBT target by finding, in the IDE's target registry, the target whose
 * hostname matches the terminal's host. makeSettingsPage and the static setSettingsDefaults fill
 * the SshSettings that connect later reads. connect then finds the matching BBTTargetConfiguration
 * and, if needed, brings its target connection up on the UI thread. It registers the configured
 * SSH key and only then hands off to the inherited SSH connect.
 */
package com.alrarix.tools.ide.bbt.target.terminal;

import com.jcraft.jsch.JSchException;
import com.alrarix.tools.ide.bbt.target.core.BBTTargetPreferences;
import com.alrarix.tools.ide.bbt.target.core.internal.BBTTargetConfiguration;
import com.alrarix.tools.ide.bbt.target.ui.internal.actions.ConnectBBTTargetAction;
import com.alrarix.tools.ide.target.core.ITargetConfiguration;
import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.TargetCorePlugin;
import com.alrarix.tools.ide.target.core.model.ITargetElement;
import com.alrarix.tools.ide.target.core.model.ITargetModel;
import com.alrarix.tools.ide.target.qconn.core.IQconnTargetConfigurationConstants;

import org.eclipse.jsch.internal.core.JSchCorePlugin;
import org.eclipse.tm.internal.terminal.provisional.api.ISettingsPage;
import org.eclipse.tm.internal.terminal.provisional.api.ITerminalControl;
import org.eclipse.tm.internal.terminal.ssh.SshConnector;
import org.eclipse.tm.internal.terminal.ssh.SshSettings;
import org.eclipse.ui.PlatformUI;

/*
 * Basic parameters set after connection to target is made
 * 
 * @see org.eclipse.tm.internal.terminal.ssh.SshConnector
 */
public class BBTTargetSSHConnector extends SshConnector {
    /**
     * User names chosen by the target's ROOT attribute: root when it parses as true, devuser
     * otherwise.
     */
    public static final String USERNAME_DEVUSER = "devuser"; //$NON-NLS-1$
    public static final String USERNAME_ROOT = "root"; //$NON-NLS-1$
    public static final String PASSWORD = ""; //$NON-NLS-1$
    public static final int PORT = 22;
    public static final int TIMEOUT = 0;
    /**
     * 5 * 60 = 300; setSettingsDefaults writes it as the string "300".
     */
    public static final int KEEPALIVE = 5 * 60;

    @Override
    public ISettingsPage makeSettingsPage() {
        // The page receives this connector's own settings object, so what the page saves is what
        // connect reads.
        return new BBTTargetSSHSettingsPage((SshSettings) getTelnetSettings());
    }

    @Override
    public void connect(ITerminalControl control) {
        ITargetModel[] models = TargetCorePlugin.getDefault().getTargetRegistry().getTargetModels();
        ITargetConfiguration conf = null;
        // conf is cleared at the end of every non-matching pass. After the loop it is non-null
        // only if some BBT configuration's HOSTNAME equals the terminal host, and the first such
        // target wins.
        for (ITargetModel model : models) {
            ITargetElement sys = model.getSystem();
            conf = sys.getTargetModel().getConnection().getTargetConfiguration();
            if (conf instanceof BBTTargetConfiguration) {
                // getHost() is the receiver here, so a host has to be set before connect runs.
                if (this.getTelnetSettings().getHost()
                        .equals(conf.getAttribute(IQconnTargetConfigurationConstants.HOSTNAME, null))) {
                    break;
                }
            }
            conf = null;
        }
        if (conf != null) {
            final ITargetConnection connection = TargetCorePlugin.getDefault().getTargetRegistry()
                    .getConnectionByName(conf.getName());
            if (!connection.isConnected()) {
                // syncExec blocks until the connect action returns, so the isConnected check below
                // sees its outcome; if it fails or is cancelled, no terminal opens.
                PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {

                    @Override
                    public void run() {
                        ConnectBBTTargetAction connectAction = new ConnectBBTTargetAction(
                                PlatformUI.getWorkbench().getDisplay().getActiveShell(), connection, true);
                        connectAction.run();
                    }
                });
            }
            try {
                if (connection.isConnected()) {
                    // Key loading is off only around the identity setup and the inherited connect;
                    // the finally restores it even when addIdentity or connect throws.
                    JSchCorePlugin.getPlugin().setNeedToLoadKeys(false);
                    try {
                        // The same key path is added to both the plugin-wide JSch and this
                        // connector's own JSch.
                        JSchCorePlugin.getPlugin().getJSch()
                                .addIdentity(BBTTargetPreferences.getSSHKeyPath());
                        this.getJsch().addIdentity(BBTTargetPreferences.getSSHKeyPath());
                        super.connect(control);
                    } finally {
                        JSchCorePlugin.getPlugin().setNeedToLoadKeys(true);
                    }
                }
            } catch (JSchException e) {
                // ignore we cannot establish the connection can not show terminal
            }
        }
    }

    /**
     * Set the default settings when a connection is being made therefore you do not get a popup
     * window
     * 
     * @param settings
     *            Settings where the defaults are going to be set in
     */
    public static void setSettingsDefaults(SshSettings settings) {
        // The values are stored as strings; host and user are set separately by each caller.
        settings.setKeepalive(Integer.toString(KEEPALIVE));
        settings.setPassword(PASSWORD);
        settings.setPort(Integer.toString(PORT));
        settings.setTimeout(Integer.toString(TIMEOUT));
    }
}
