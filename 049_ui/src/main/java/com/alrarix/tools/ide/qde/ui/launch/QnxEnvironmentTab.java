package com.alrarix.tools.ide.qde.ui.launch;

import org.eclipse.debug.ui.EnvironmentTab;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * The environment of a program that runs on a target. The host's variables are not the target's,
 * so the tab offers no selection from the host environment.
 */
public class QnxEnvironmentTab extends EnvironmentTab {

	@Override
	protected void createTableButtons(Composite parent) {
		super.createTableButtons(parent);
		// The parent tab may not create the select button.
		if (envSelectButton != null) {
			envSelectButton.setVisible(false);
			// Excluding it as well as hiding it leaves no empty cell in the grid layout.
			if (envSelectButton.getLayoutData() instanceof GridData) {
				((GridData) envSelectButton.getLayoutData()).exclude = true;
			}
		}
	}
}
