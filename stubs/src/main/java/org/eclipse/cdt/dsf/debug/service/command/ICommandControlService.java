// Stand-in for Eclipse CDT DSF's ICommandControlService: a command control with its own context.
package org.eclipse.cdt.dsf.debug.service.command;

import org.eclipse.cdt.dsf.datamodel.IDMContext;

public interface ICommandControlService extends ICommandControl {

	/** The context of the debugger connection itself. */
	interface ICommandControlDMContext extends IDMContext {
	}

	ICommandControlDMContext getContext();
}
