/*
 * Debugger tab for BBT launches that differs from the QNX tab by setting the shared-library search
 * path when defaults are applied.
 */
package com.alrarix.tools.ide.bbt.debug.ui.internal.launch;

import com.alrarix.tools.ide.bbt.debug.core.internal.launch.BBTLaunchUtils;
import com.alrarix.tools.ide.qde.internal.ui.launch.QNXDebuggerTab;

import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

public class BBTDebuggerTab extends QNXDebuggerTab {

	public BBTDebuggerTab( boolean attachMode ) {
		super(attachMode);
	}
	
    @Override
    public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
        // The library path is set before the inherited defaults are applied.
        BBTLaunchUtils.updateSolibPath( configuration );
		super.setDefaults(configuration);
	}

	@Override
	protected void updateLaunchConfigurationDialog() {
		super.updateLaunchConfigurationDialog();
	}
}
