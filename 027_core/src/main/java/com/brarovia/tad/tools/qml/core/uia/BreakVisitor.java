/*
 * CoreException with CANCEL severity and a success message, so code that catches it can tell a
 * deliberate stop from a real failure.
 */
package com.brarovia.tad.tools.qml.core.uia;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class BreakVisitor extends CoreException {

	public BreakVisitor(){
		 super(new Status(IStatus.CANCEL, "com.brarovia.tad.tools.qml.core", "Success.")); //$NON-NLS-1$ //$NON-NLS-2$
	}

}
