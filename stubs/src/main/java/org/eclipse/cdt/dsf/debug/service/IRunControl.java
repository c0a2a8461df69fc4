// Stand-in for Eclipse CDT DSF's IRunControl: the execution contexts of a debug session and the
// event of their exit.
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.datamodel.IDMEvent;
import org.eclipse.cdt.dsf.service.IDsfService;

/**
 * No methods here, while DSF's IRunControl declares resume, suspend and step.
 */
public interface IRunControl extends IDsfService {

	/** Something that executes: a process or a thread. */
	interface IExecutionDMContext extends IDMContext {
	}

	/** A process being debugged. */
	interface IContainerDMContext extends IExecutionDMContext {
	}

	/** The execution context has exited. */
	interface IExitedDMEvent extends IDMEvent<IExecutionDMContext> {
	}
}
