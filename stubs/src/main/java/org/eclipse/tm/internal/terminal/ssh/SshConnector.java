/*
 * Stand-in for the TM terminal's SSH connector (org.eclipse.tm.terminal.ssh), which is not served.
 * It opens a real SSH session with JSch (its own JSch instance, to which callers add identities),
 * asks for a shell with a terminal and copies the shell's output and error output to the terminal
 * control; new host keys are taken without asking. Subclasses give the settings page.
 */
package org.eclipse.tm.internal.terminal.ssh;

import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.tm.internal.terminal.provisional.api.ITerminalConnector;
import org.eclipse.tm.internal.terminal.provisional.api.ITerminalControl;
import org.eclipse.tm.internal.terminal.provisional.api.TerminalState;

public abstract class SshConnector implements ITerminalConnector {

    private final JSch jsch = new JSch();
    private final SshSettings settings = new SshSettings();
    private volatile Session session;
    private volatile OutputStream toRemote;

    public JSch getJsch() {
        return jsch;
    }

    public SshSettings getTelnetSettings() {
        return settings;
    }

    /** Logs in and opens the shell on a thread of its own; failures are shown in the terminal. */
    public void connect(final ITerminalControl control) {
        control.setState(TerminalState.CONNECTING);
        Thread thread = new Thread("SSH " + settings.getHost()) { //$NON-NLS-1$
            @Override
            public void run() {
                try {
                    Session opened = jsch.getSession(settings.getUser(), settings.getHost(), settings.getPort());
                    session = opened;
                    if (settings.getPassword() != null && !settings.getPassword().isEmpty()) {
                        opened.setPassword(settings.getPassword());
                    }
                    opened.setConfig("StrictHostKeyChecking", "no"); //$NON-NLS-1$ //$NON-NLS-2$
                    opened.setServerAliveInterval(settings.getKeepalive() * 1000);
                    opened.connect(settings.getTimeout() * 1000);
                    ChannelShell shell = (ChannelShell) opened.openChannel("shell"); //$NON-NLS-1$
                    InputStream fromRemote = shell.getInputStream();
                    OutputStream channelOut = shell.getOutputStream();
                    OutputStream out = control.getRemoteToTerminalOutputStream();
                    shell.setExtOutputStream(out, true);
                    shell.connect();
                    toRemote = channelOut; // usable once the channel is open
                    control.setState(TerminalState.CONNECTED);
                    byte[] buffer = new byte[4096];
                    for (int n; (n = fromRemote.read(buffer)) != -1;) {
                        out.write(buffer, 0, n);
                        out.flush();
                    }
                } catch (JSchException | IOException e) {
                    control.displayTextInTerminal(e.getMessage());
                } finally {
                    disconnect();
                    control.setState(TerminalState.CLOSED);
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    public void disconnect() {
        Session open = session;
        session = null;
        toRemote = null;
        if (open != null) {
            open.disconnect();
        }
    }

    public OutputStream getTerminalToRemoteStream() {
        return toRemote;
    }
}
