// Stand-in for Eclipse CDT DSF's ICommandControl: the service that sends commands to the debugger.
package org.eclipse.cdt.dsf.debug.service.command;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.service.IDsfService;

/**
 * queueCommand returns nothing here, while DSF's returns an ICommandToken.
 */
public interface ICommandControl extends IDsfService {

	/** Sends the command; the monitor gets its answer, or an error status when it failed. */
	<V extends ICommandResult> void queueCommand(ICommand<V> command, DataRequestMonitor<V> rm);
}
