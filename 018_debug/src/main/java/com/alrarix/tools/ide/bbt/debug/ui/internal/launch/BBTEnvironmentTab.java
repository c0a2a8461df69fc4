/*
 * Environment tab for BBT launches that keeps the inherited environment table but hides the
 * append/replace choice and always defaults to appending variables.
 */
package com.alrarix.tools.ide.bbt.debug.ui.internal.launch;

import com.alrarix.tools.ide.qde.ui.launch.QnxEnvironmentTab;

import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class BBTEnvironmentTab extends QnxEnvironmentTab {

	protected void updateAppendReplace() {
		// Both radio buttons are disabled and hidden, so the user cannot switch away from
		// appending.
		appendEnvironment.setEnabled(false);
		replaceEnvironment.setEnabled(false);
		appendEnvironment.setVisible(false);
		replaceEnvironment.setVisible(false);
	}
	

	/**
	 * @see org.eclipse.debug.ui.ILaunchConfigurationTab#setDefaults(org.eclipse.debug.core.ILaunchConfigurationWorkingCopy)
	 */
	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		// Only the append flag is set; the superclass defaults are not applied.
		configuration.setAttribute(ILaunchManager.ATTR_APPEND_ENVIRONMENT_VARIABLES, true);
	}

	
	protected void createAppendReplace(Composite main) {
		// Bare buttons with no labels or listeners; they exist only so updateAppendReplace has
		// controls to disable and hide.
		appendEnvironment = new Button(main, SWT.RADIO);
		replaceEnvironment = new Button(main, SWT.RADIO);
	}
}
