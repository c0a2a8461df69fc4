/*
 * Stand-in for CDT managed build's BuildMacroException: a build macro that cannot be resolved.
 */
package org.eclipse.cdt.managedbuilder.macros;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class BuildMacroException extends CoreException {
	private static final long serialVersionUID = 1L;

	public BuildMacroException(String message) {
		super(new Status(IStatus.ERROR, "org.eclipse.cdt.managedbuilder.core", message));
	}
}
