// Stand-in for Eclipse CDT DSF's ICommand: a command for the debugger, answered by a V.
package org.eclipse.cdt.dsf.debug.service.command;

import org.eclipse.cdt.dsf.datamodel.IDMContext;

/**
 * No coalesceWith() here, unlike DSF's ICommand.
 */
public interface ICommand<V extends ICommandResult> {

	IDMContext getContext();
}
