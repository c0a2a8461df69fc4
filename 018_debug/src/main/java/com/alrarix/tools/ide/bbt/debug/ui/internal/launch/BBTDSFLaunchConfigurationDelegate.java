/*
 * Plugs the BBT final launch sequence, GDB service factory and connection check into the QDE DSF
 * launch delegate. launch first checks the connection; a cancel there skips the launch entirely.
 * For QDE launches it then copies the program name from the packaged build configuration into the
 * launch configuration, and saves it, before handing off to the parent's launch.
 */
package com.alrarix.tools.ide.bbt.debug.ui.internal.launch;

import com.alrarix.tools.ide.bbt.debug.core.internal.launch.BBTDSFGdbDebugServiceFactory;
import com.alrarix.tools.ide.bbt.debug.core.internal.launch.BBTLaunchUtils;
import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunch;
import com.alrarix.tools.ide.qde.debug.internal.core.dsf.QDEDSFLaunch;
import com.alrarix.tools.ide.qde.internal.ui.launch.dsf.QDEDSFLaunchConfigurationDelegate;

import java.util.Map;

import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.dsf.concurrent.RequestMonitorWithProgress;
import org.eclipse.cdt.dsf.concurrent.Sequence;
import org.eclipse.cdt.dsf.debug.service.IDsfDebugServicesFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

public class BBTDSFLaunchConfigurationDelegate extends QDEDSFLaunchConfigurationDelegate {
	@Override
	protected Sequence getFinalLaunchSequence(final ILaunchConfigurationWorkingCopy config, final Map<String, Object> attributes, final QDEDSFLaunch launch, final RequestMonitorWithProgress pm) {
        // Passes this delegate's session type and tool delegates into the sequence, which selects
        // package-only or full steps from attributes.
        return new BBTDSFFinalLaunchSequence(launch.getSession(), attributes, launch, getSessionType(), pm, fToolDelegates, config);
    }

	@Override
    protected IDsfDebugServicesFactory createQNXServiceFactory(final String version, final IQDELaunch launchInferior) {
        return new BBTDSFGdbDebugServiceFactory(version, launchInferior, getSessionType());
    }

	@Override
    protected void checkConnectionStatus(ILaunch launch) throws CoreException, OperationCanceledException {
    	BBTDebugUIUtils.checkConnectionStatus(launch);
    }
	
	@Override
	public void launch(final ILaunchConfiguration config, final String mode, final ILaunch launch, final IProgressMonitor monitor) throws CoreException {
		try {
            // A CoreException from the check propagates out of launch. A cancel only marks the
            // monitor, which the next check reads.
            checkConnectionStatus(launch);
        } catch (OperationCanceledException e) {
            monitor.setCanceled(true);
        }
		if (!monitor.isCanceled()) {
			// Other launch types skip the name sync but are still launched.
			if (launch instanceof IQDELaunch) {
				final IQDELaunch qdeLaunch = (IQDELaunch) launch;
				
				ILaunchConfigurationWorkingCopy configCopy = config.getWorkingCopy();
				String packageConfigId = configCopy.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_BUILD_CONFIG_ID, (String) null);
				// With no build configuration id there is no package to read a name from.
				if (packageConfigId != null) {
					String nameFromPackage = BBTLaunchUtils.getPackagedLaunchProgramName(packageConfigId, qdeLaunch.getProject().getProject());
					// A null name from the package leaves the configured program name as it is.
					if (nameFromPackage != null) {
						String nameFromLaunch = configCopy.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, (String) null);
						// A missing program name in the configuration counts as different, so the
						// packaged name is written.
						if (!nameFromPackage.equals(nameFromLaunch)) {
							configCopy.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, nameFromPackage);
							// Saved only when the name changed, so an unchanged configuration is
							// not rewritten before super.launch runs.
							configCopy.doSave();
						}
					}
				}
			}
			super.launch(config, mode, launch, monitor);
		}
    }
}
