/*
 * Lets a terminal action on a BBT target choose the BBT SSH connector and fill its SshSettings
 * with host, user and defaults, so the terminal opens without the settings dialog.
 */
package com.alrarix.tools.ide.bbt.target.terminal;

import com.alrarix.tools.ide.bbt.target.core.IBBTTargetConstants;
import com.alrarix.tools.ide.terminal.actions.AbstractTerminalAction;

import org.eclipse.tm.internal.terminal.provisional.api.ITerminalConnector;
import org.eclipse.tm.internal.terminal.provisional.api.ITerminalConnectorInfo;
import org.eclipse.tm.internal.terminal.provisional.api.TerminalConnectorExtension;
import org.eclipse.tm.internal.terminal.ssh.SshConnector;
import org.eclipse.tm.internal.terminal.ssh.SshSettings;

public class ConnectBBTTargetSSH extends AbstractTerminalAction {
    @Override
    public String getTargetType() {
        return "com.alrarix.tools.ide.bbt.target.core.BBTTarget"; //$NON-NLS-1$
    }

    @Override
    public boolean isAppropriateTerminalConnector(ITerminalConnectorInfo ti, String host) {
        // Only the connector registered under this id qualifies. It may arrive wrapped in a
        // TerminalConnectorProxy, in which case the wrapped connector is the one configured.
        if (ti.getId().equals("com.alrarix.tools.ide.bbt.target.terminal.BBTTargetSSHConnector")) { //$NON-NLS-1$
            BBTTargetSSHConnector conn = null;
            ITerminalConnector proxy = ti.getConnector();
            if (proxy instanceof TerminalConnectorExtension.TerminalConnectorProxy) {
                conn = (BBTTargetSSHConnector) ((TerminalConnectorExtension.TerminalConnectorProxy) proxy).getConnector();
            } else if (proxy instanceof SshConnector) {
                conn = (BBTTargetSSHConnector) proxy;
            }
            SshSettings ssh = (SshSettings) conn.getTelnetSettings();
            ssh.setHost(host);
            // connection comes from the superclass; its ROOT attribute picks root or devuser the
            // same way the settings page does.
            boolean isRoot = Boolean.parseBoolean(connection.getTargetConfiguration().getAttribute(IBBTTargetConstants.ROOT, "false")); //$NON-NLS-1$
            ssh.setUser(isRoot ? BBTTargetSSHConnector.USERNAME_ROOT
                    : BBTTargetSSHConnector.USERNAME_DEVUSER);
            BBTTargetSSHConnector.setSettingsDefaults(ssh);
            // Returns true only after the connector's settings have been filled in for this host.
            return true;
        }
        return false;
    }
}
