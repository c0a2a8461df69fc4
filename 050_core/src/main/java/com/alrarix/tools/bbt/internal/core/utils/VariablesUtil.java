package com.alrarix.tools.bbt.internal.core.utils;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.variables.VariablesPlugin;

/**
 * Paths written with the workspace's string variables, such as
 * <code>${workspace_loc:/project/file}</code>.
 */
public final class VariablesUtil {

	private VariablesUtil() {
	}

	/** Whether the path starts with a variable reference. */
	public static boolean isVariableBased(IPath path) {
		// Only a leading reference counts. A path such as "a/${x}" is not variable based, and null
		// is not either.
		return path != null && path.toString().startsWith("${"); //$NON-NLS-1$
	}

	/** The text with its variables replaced; an unknown variable is an error. */
	public static String resolveVariables(String text) throws CoreException {
		// The manager is looked up on every call.
		return VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(text);
	}
}
