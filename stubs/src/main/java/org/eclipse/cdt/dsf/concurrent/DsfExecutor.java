// Stand-in for Eclipse CDT DSF's DsfExecutor (DSF is served by no registry): the executor a debug
// session runs its services, request monitors and sequences on.
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.ScheduledExecutorService;

public interface DsfExecutor extends ScheduledExecutorService {

	/** @return whether the calling thread is this executor's thread */
	boolean isInExecutorThread();
}
