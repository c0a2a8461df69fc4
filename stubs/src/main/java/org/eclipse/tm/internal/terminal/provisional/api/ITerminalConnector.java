/*
 * Stand-in for the TM terminal's connector (org.eclipse.tm.terminal), which is not served: a kind of
 * connection the terminal opens (here SSH).
 */
package org.eclipse.tm.internal.terminal.provisional.api;

import java.io.OutputStream;

/**
 * TM's interface also has getId, getName and setTerminalSize, which this stub lacks.
 */
public interface ITerminalConnector {

    /** Starts connecting; the state and the output go to the control. */
    void connect(ITerminalControl control);

    void disconnect();

    /** @return where what the user types goes, or null while not connected */
    OutputStream getTerminalToRemoteStream();

    /** @return the page that edits the connector's settings, or null */
    ISettingsPage makeSettingsPage();
}
