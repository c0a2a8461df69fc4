/*
 * Stand-in for the TM terminal's connector registration (org.eclipse.tm.terminal), which is not
 * served: one connector contributed to the org.eclipse.tm.terminal.terminalConnectors extension
 * point.
 */
package org.eclipse.tm.internal.terminal.provisional.api;

public interface ITerminalConnectorInfo {

    String getId();

    String getName();

    /** @return the connector, made on first use */
    ITerminalConnector getConnector();
}
