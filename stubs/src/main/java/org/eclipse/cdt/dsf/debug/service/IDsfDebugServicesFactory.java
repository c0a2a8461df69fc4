// Stand-in for Eclipse CDT DSF's IDsfDebugServicesFactory: creates the services of a debug session.
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.dsf.service.DsfSession;

public interface IDsfDebugServicesFactory {

	/** @return a new service of the type for the session, or null when this factory has none */
	<V> V createService(Class<V> clazz, DsfSession session, Object... optionalArguments);
}
