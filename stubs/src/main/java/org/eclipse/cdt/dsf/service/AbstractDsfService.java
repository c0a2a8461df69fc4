// Stand-in for Eclipse CDT DSF's AbstractDsfService: a service bound to one session; it registers
// itself in the session and listens to the session's events until it is shut down.
package org.eclipse.cdt.dsf.service;

import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;

public abstract class AbstractDsfService implements IDsfService {

	private final DsfSession session;
	private final DsfServicesTracker tracker;

	protected AbstractDsfService(DsfSession session) {
		this.session = session;
		this.tracker = new DsfServicesTracker(null, session.getId());
	}

	@Override
	public DsfExecutor getExecutor() {
		return session.getExecutor();
	}

	@Override
	public DsfSession getSession() {
		return session;
	}

	protected DsfServicesTracker getServicesTracker() {
		return tracker;
	}

	@Override
	public void initialize(RequestMonitor rm) {
		session.addServiceEventListener(this);
		rm.done();
	}

	@Override
	public void shutdown(RequestMonitor rm) {
		session.removeServiceEventListener(this);
		session.unregisterService(this);
		rm.done();
	}

	/** Registers this service in its session under the given types. */
	protected void register(Class<?>... types) {
		// Takes classes; CDT's register takes class names and a property dictionary.
		session.registerService(this, types);
	}
}
