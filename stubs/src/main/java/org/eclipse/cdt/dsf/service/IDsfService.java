// Stand-in for Eclipse CDT DSF's IDsfService: a service of one debug session.
package org.eclipse.cdt.dsf.service;

import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;

public interface IDsfService {

	DsfExecutor getExecutor();

	DsfSession getSession();

	void initialize(RequestMonitor rm);

	void shutdown(RequestMonitor rm);
}
