// Stand-in for Eclipse CDT's IMILaunchConfigurationConstants: launch configuration attributes of
// the MI debugger.
package org.eclipse.cdt.debug.mi.core;

public interface IMILaunchConfigurationConstants {

	/** The folders the debugger searches for shared libraries (a list of strings). */
	String ATTR_DEBUGGER_SOLIB_PATH = "org.eclipse.cdt.debug.mi.core.SOLIB_PATH"; //$NON-NLS-1$

	/** The id of the command factory the debugger uses. */
	String ATTR_DEBUGGER_COMMAND_FACTORY = "org.eclipse.cdt.debug.mi.core.commandFactory"; //$NON-NLS-1$
}
