// Stand-in for Eclipse CDT's launch LaunchUtils: the program arguments of a configuration, with
// their ${...} variables substituted.
package org.eclipse.cdt.launch;

import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;

public class LaunchUtils {

	/** @return the substituted arguments, or null when the configuration has none */
	public static String getProgramArguments(ILaunchConfiguration config) throws CoreException {
		String args = config.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, (String) null);
		return args == null ? null : VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(args);
	}
}
