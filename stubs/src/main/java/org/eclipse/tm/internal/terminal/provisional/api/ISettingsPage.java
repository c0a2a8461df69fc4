/*
 * Stand-in for the TM terminal's settings page (org.eclipse.tm.terminal), which is not served: the
 * page a connector shows in the terminal's connect dialog.
 */
package org.eclipse.tm.internal.terminal.provisional.api;

import org.eclipse.swt.widgets.Composite;

public interface ISettingsPage {

    void createControl(Composite parent);

    /** Shows the connector's settings in the page. */
    void loadSettings();

    /** Writes what the page shows into the connector's settings. */
    void saveSettings();

    boolean validateSettings();
}
