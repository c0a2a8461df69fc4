/*
 * Main tab variant for attach launches: it keeps the base tab's defaults but sets the debugger
 * start mode to attach, and shows only the build configuration combo in the build options area.
 */
package com.alrarix.tools.ide.bbt.debug.ui.internal.launch;

import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.widgets.Composite;

public class BBTMainAttachTab extends BBTMainTab { 

	public BBTMainAttachTab() {
		super(0);
	}
	
	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy config) {
		super.setDefaults(config);
		
		// Set after the superclass defaults so it overrides any start mode they wrote.
		config.setAttribute(ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_START_MODE, "attach");
	}
	
	protected void createBuildOptionGroup(Composite parent, int colSpan) {
		super.createBuildConfigCombo(parent, colSpan);
	}
	
}
