// Stand-in for Eclipse CDT DSF-GDB's LaunchUtils: finds the program of a launch configuration and
// asks the configured gdb for its version.
package org.eclipse.cdt.dsf.gdb.launching;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.dsf.gdb.IGDBLaunchConfigurationConstants;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;

public class LaunchUtils {

	private static final String PLUGIN_ID = "org.eclipse.cdt.dsf.gdb"; //$NON-NLS-1$
	private static final Pattern VERSION = Pattern.compile("(\\d+\\.\\d+(\\.\\d+)?)"); //$NON-NLS-1$

	/**
	 * @return the program's path: a relative program name is taken in the project's folder
	 * @throws CoreException when no program is named or it is no file
	 */
	public static IPath verifyProgramPath(ILaunchConfiguration config, ICProject project) throws CoreException {
		String name = config.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, ""); //$NON-NLS-1$
		if (name.trim().isEmpty()) {
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "Program file not specified")); //$NON-NLS-1$
		}
		IPath path = new Path(name.trim());
		if (!path.isAbsolute() && project != null && project.getProject().getLocation() != null) {
			path = project.getProject().getLocation().append(path);
		}
		if (!path.toFile().isFile()) {
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "Program file does not exist: " + path.toOSString())); //$NON-NLS-1$
		}
		return path;
	}

	/** @return the version of the debugger the configuration names, from the first line of its --version output */
	public static String getGDBVersion(ILaunchConfiguration config) throws CoreException {
		String gdb = config.getAttribute(IGDBLaunchConfigurationConstants.ATTR_DEBUG_NAME,
				IGDBLaunchConfigurationConstants.DEBUGGER_DEBUG_NAME_DEFAULT);
		try {
			Process p = new ProcessBuilder(gdb, "--version").redirectErrorStream(true).start(); //$NON-NLS-1$
			String first;
			try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
				first = in.readLine();
				while (in.readLine() != null) {
					// drain
				}
			}
			p.waitFor();
			String version = null;
			Matcher m = VERSION.matcher(first == null ? "" : first); //$NON-NLS-1$
			while (m.find()) {
				version = m.group(1);
			}
			if (version == null) {
				throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "Cannot tell the version of " + gdb + ": " + first)); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return version;
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "Cannot run the debugger " + gdb + ": " + e.getMessage(), e)); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new CoreException(new Status(IStatus.CANCEL, PLUGIN_ID, "Interrupted")); //$NON-NLS-1$
		}
	}
}
