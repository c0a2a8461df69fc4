// Stand-in for Eclipse CDT DSF-GDB's IGDBControl: the command control of a gdb session.
package org.eclipse.cdt.dsf.gdb.service.command;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;

public interface IGDBControl extends ICommandControlService {

	/** Ends the debugger; the monitor completes when gdb has exited. */
	void terminate(RequestMonitor rm);
}
