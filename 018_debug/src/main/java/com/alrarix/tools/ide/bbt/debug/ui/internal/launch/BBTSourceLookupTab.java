/*
 * Source lookup tab for these launch configurations that adds this tool's own source locator setup
 * to the standard defaults.
 */
package com.alrarix.tools.ide.bbt.debug.ui.internal.launch;

import com.alrarix.tools.ide.bbt.debug.core.internal.launch.BBTLaunchUtils;

import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.sourcelookup.SourceLookupTab;

public class BBTSourceLookupTab extends SourceLookupTab {

	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		super.setDefaults(configuration);
		
		// Runs after the superclass defaults are written, so the utility sees and can adjust an
		// already initialised configuration.
		BBTLaunchUtils.initializeSourceLookupLocator(configuration);
	}
}
