/*
 * Stand-in for the TM terminal's control (org.eclipse.tm.terminal), which is not served: what a
 * connector writes the remote side's output to and reports its state to.
 */
package org.eclipse.tm.internal.terminal.provisional.api;

import java.io.OutputStream;

/**
 * TM's interface also has getState and setTerminalTitle, which this stub lacks.
 */
public interface ITerminalControl {

    void setState(TerminalState state);

    /** @return where the remote side's output goes to be shown */
    OutputStream getRemoteToTerminalOutputStream();

    /** Shows a message of the terminal itself (e.g. why a connection failed). */
    void displayTextInTerminal(String text);
}
