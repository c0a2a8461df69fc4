// Stand-in for Eclipse CDT's CoreFileLaunchDelegate: post-mortem debugging. The CDT debugger
// views are not rebuilt, so it starts the debugger that the configuration names
// (IGDBLaunchConfigurationConstants.ATTR_DEBUG_NAME, "gdb" by default) on the program and the core
// file, as a process of the launch whose console talks to it.
package org.eclipse.cdt.launch.internal;

import java.io.File;
import java.io.IOException;

import org.eclipse.cdt.debug.core.CDebugUtils;
import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.dsf.gdb.IGDBLaunchConfigurationConstants;
import org.eclipse.cdt.launch.AbstractCLaunchDelegate;
import org.eclipse.cdt.launch.internal.ui.LaunchMessages;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;

public class CoreFileLaunchDelegate extends AbstractCLaunchDelegate {

	@Override
	public void launch(ILaunchConfiguration config, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
		IPath program = CDebugUtils.verifyProgramPath(config);
		String core = config.getAttribute(ICDTLaunchConfigurationConstants.ATTR_COREFILE_PATH, ""); //$NON-NLS-1$
		if (core.isEmpty()) {
			cancel(LaunchMessages.CoreFileLaunchDelegate_No_Corefile_selected, 0);
		}
		if (!new File(core).canRead()) {
			abort(LaunchMessages.CoreFileLaunchDelegate_Corefile_not_readable, null, 0);
		}
		String gdb = config.getAttribute(IGDBLaunchConfigurationConstants.ATTR_DEBUG_NAME,
				IGDBLaunchConfigurationConstants.DEBUGGER_DEBUG_NAME_DEFAULT);
		try {
			Process process = new ProcessBuilder(gdb, "-q", "-nx", program.toOSString(), core).start(); //$NON-NLS-1$ //$NON-NLS-2$
			DebugPlugin.newProcess(launch, process, gdb + " " + program.lastSegment() + " " + new File(core).getName()); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (IOException e) {
			abort("Cannot start the debugger " + gdb + ": " + e.getMessage(), e, 0); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
