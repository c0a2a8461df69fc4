// Stand-in for Eclipse CDT DSF-GDB's IGDBLaunchConfigurationConstants: the launch configuration
// attribute naming the debugger to run.
package org.eclipse.cdt.dsf.gdb;

public interface IGDBLaunchConfigurationConstants {

	/** The debugger program (a name on the PATH or a path). */
	String ATTR_DEBUG_NAME = "org.eclipse.cdt.dsf.gdb.DEBUG_NAME"; //$NON-NLS-1$

	String DEBUGGER_DEBUG_NAME_DEFAULT = "gdb"; //$NON-NLS-1$
}
