// Stand-in for Eclipse CDT's CDebugUtils: reads the project and program of a C/C++ launch
// configuration.
package org.eclipse.cdt.debug.core;

import java.util.Map;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;

public class CDebugUtils {

	private static final String PLUGIN_ID = "org.eclipse.cdt.debug.core"; //$NON-NLS-1$

	/** @return the attribute's value as a string, or the default when it is missing */
	public static String getAttribute(Map<String, Object> attributes, String key, String defaultValue) {
		Object value = attributes == null ? null : attributes.get(key);
		return value == null ? defaultValue : value.toString();
	}

	/** @return the C/C++ project the configuration names, or null when it names none that is open */
	public static ICProject getCProject(ILaunchConfiguration config) throws CoreException {
		String name = config.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, ""); //$NON-NLS-1$
		if (name.isEmpty()) {
			return null;
		}
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (!project.isOpen()) {
			return null;
		}
		return CoreModel.create(ResourcesPlugin.getWorkspace().getRoot()).getCProject(name);
	}

	/**
	 * @return the program's path, a relative name taken in the project's folder
	 * @throws CoreException when no program is named or it is no file
	 */
	public static IPath verifyProgramPath(ILaunchConfiguration config) throws CoreException {
		String name = config.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, ""); //$NON-NLS-1$
		if (name.trim().isEmpty()) {
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "Program file not specified")); //$NON-NLS-1$
		}
		IPath path = new Path(name.trim());
		String projectName = config.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, ""); //$NON-NLS-1$
		if (!path.isAbsolute() && !projectName.isEmpty()) {
			IPath location = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName).getLocation();
			if (location != null) {
				path = location.append(path);
			}
		}
		if (!path.toFile().isFile()) {
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "Program file does not exist: " + path.toOSString())); //$NON-NLS-1$
		}
		return path;
	}
}
