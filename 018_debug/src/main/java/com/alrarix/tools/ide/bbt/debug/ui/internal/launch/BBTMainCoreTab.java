/*
 * Main tab variant for core-file launches: it sets the debugger start mode to core, omits the
 * target configuration block and shows only the build configuration combo in the build options
 * area.
 */
package com.alrarix.tools.ide.bbt.debug.ui.internal.launch;

import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.widgets.Composite;

public class BBTMainCoreTab extends BBTMainTab {

	public BBTMainCoreTab() {
		super(4);
	}

	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy config) {
		super.setDefaults(config);

		// Runs after the superclass defaults so this start mode is the one kept.
		config.setAttribute(ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_START_MODE, "core");
	}
	
	
	// We don't want this block in this tab
	@Override
	public void createTargetConfigurationBlock(Composite comp) {
		
	}
	
	/**
	 * Replaces the build option group with just the build configuration combo.
	 */
	protected void createBuildOptionGroup(Composite parent, int colSpan) {
		super.createBuildConfigCombo(parent, colSpan);
	}
	
}
