/*
 * Stand-in for the TM terminal's connection states (org.eclipse.tm.terminal), which is not served.
 */
package org.eclipse.tm.internal.terminal.provisional.api;

public enum TerminalState {
    CLOSED, CONNECTING, CONNECTED
}
