package com.alrarix.tools.ide.ui;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks whether to restart the IDE after its SDK configuration changed; {@link #open()} returns
 * {@link org.eclipse.jface.window.Window#OK} for a restart now.
 */
public class ConfigurationChangedRestartDialog extends MessageDialog {

	public ConfigurationChangedRestartDialog(Shell shell) {
		// Button 0 ("Restart Now") is the default, so open() returns 0, which is Window.OK.
		// "Restart Later" returns 1.
		super(shell, "Restart Required", null, //$NON-NLS-1$
				"The SDK configuration has changed. The IDE must be restarted for the change to take full effect. Restart now?", //$NON-NLS-1$
				QUESTION, 0, "Restart Now", "Restart Later"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
