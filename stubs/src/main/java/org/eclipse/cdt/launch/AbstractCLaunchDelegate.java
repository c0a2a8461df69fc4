// Stand-in for Eclipse CDT's AbstractCLaunchDelegate (CDT launch is served by no registry): the
// base of C/C++ launch delegates, with the configuration readers and the abort and cancel helpers
// that its subclasses call.
package org.eclipse.cdt.launch;

import org.eclipse.cdt.debug.core.CDebugCorePlugin;
import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.debug.core.ICDebugConfiguration;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;

public abstract class AbstractCLaunchDelegate extends LaunchConfigurationDelegate {

	/**
	 * CDT's delegate asks each subclass for its plugin id through getPluginID(); here every status
	 * carries this fixed id.
	 */
	protected static final String PLUGIN_ID = "org.eclipse.cdt.launch"; //$NON-NLS-1$

	/** @return the program the configuration names, or null */
	public static IPath getProgramPath(ILaunchConfiguration config) throws CoreException {
		String name = config.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, (String) null);
		return name == null ? null : new Path(name);
	}

	/** @return the project the configuration names, or null */
	public static String getProjectName(ILaunchConfiguration config) throws CoreException {
		return config.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, (String) null);
	}

	/** @return the debugger the configuration names, or null when it names none that is installed */
	protected ICDebugConfiguration getDebugConfig(ILaunchConfiguration config) throws CoreException {
		String id = config.getAttribute(ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_ID, ""); //$NON-NLS-1$
		return CDebugCorePlugin.getDefault().getDebugConfiguration(id);
	}

	/** Ends the launch as canceled. */
	protected void cancel(String message, int code) throws CoreException {
		throw new CoreException(new Status(IStatus.CANCEL, PLUGIN_ID, code, message, null));
	}

	/** Ends the launch with an error. */
	protected void abort(String message, Throwable exception, int code) throws CoreException {
		throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, code, message, exception));
	}
}
