/*
 * Stand-in for the TM terminal's connector registry (org.eclipse.tm.terminal), which is not served:
 * the connectors contributed to the org.eclipse.tm.terminal.terminalConnectors extension point
 * (connector elements with id, name and class), each made on first use by its proxy.
 */
package org.eclipse.tm.internal.terminal.provisional.api;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

public final class TerminalConnectorExtension {

    public static final String EXTENSION_POINT = "org.eclipse.tm.terminal.terminalConnectors"; //$NON-NLS-1$

    private TerminalConnectorExtension() {
    }

    /** @return the contributed connectors */
    public static ITerminalConnectorInfo[] getTerminalConnectors() {
        List<ITerminalConnectorInfo> result = new ArrayList<>();
        for (final IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
            final TerminalConnectorProxy proxy = new TerminalConnectorProxy(element);
            result.add(new ITerminalConnectorInfo() {
                public String getId() {
                    return element.getAttribute("id"); //$NON-NLS-1$
                }

                public String getName() {
                    return element.getAttribute("name"); //$NON-NLS-1$
                }

                public ITerminalConnector getConnector() {
                    return proxy;
                }
            });
        }
        return result.toArray(new ITerminalConnectorInfo[0]);
    }

    /** A contributed connector, made from its class when first used. */
    public static final class TerminalConnectorProxy implements ITerminalConnector {

        private final IConfigurationElement element;
        private ITerminalConnector connector;

        TerminalConnectorProxy(IConfigurationElement element) {
            this.element = element;
        }

        /** @return the connector, or null when it cannot be made (the failure is logged) */
        public synchronized ITerminalConnector getConnector() {
            if (connector == null) {
                try {
                    connector = (ITerminalConnector) element.createExecutableExtension("class"); //$NON-NLS-1$
                } catch (CoreException e) {
                    Platform.getLog(TerminalConnectorProxy.class).log(e.getStatus());
                }
            }
            return connector;
        }

        public void connect(ITerminalControl control) {
            getConnector().connect(control);
        }

        public void disconnect() {
            getConnector().disconnect();
        }

        public OutputStream getTerminalToRemoteStream() {
            return getConnector().getTerminalToRemoteStream();
        }

        public ISettingsPage makeSettingsPage() {
            return getConnector().makeSettingsPage();
        }
    }
}
