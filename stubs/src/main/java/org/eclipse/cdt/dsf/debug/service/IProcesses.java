// Stand-in for Eclipse CDT DSF's IProcesses: the service that knows the debugged processes.
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.dsf.service.IDsfService;

/**
 * Empty here, while DSF's IProcesses declares process queries and commands.
 */
public interface IProcesses extends IDsfService {
}
