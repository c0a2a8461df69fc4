/*
 * Builds the launch configuration dialog's tabs: the main tab first, then the settings tab.
 */
package com.alrarix.tools.ide.sysinfo.log.internal.ui.launch;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

public class SysinfoLogConfigurationTabGroup extends AbstractLaunchConfigurationTabGroup {

	public SysinfoLogConfigurationTabGroup () {
		super();
	}

	public void createTabs ( ILaunchConfigurationDialog dialog, String mode ) {
		// The mode argument is ignored, so every launch mode shows the same two tabs.
		ILaunchConfigurationTab[] tabs = new ILaunchConfigurationTab[] { new SysinfoLogMainTab(), new SysinfoLogSettingsTab() };
		setTabs( tabs );
	}

}
