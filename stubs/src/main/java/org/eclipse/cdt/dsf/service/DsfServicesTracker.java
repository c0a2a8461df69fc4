// Stand-in for Eclipse CDT DSF's DsfServicesTracker: finds the services of one session. The
// services are kept by the session itself, so the bundle context is not needed.
package org.eclipse.cdt.dsf.service;

import org.osgi.framework.BundleContext;

public class DsfServicesTracker {

	private final String sessionId;

	public DsfServicesTracker(BundleContext context, String sessionId) {
		this.sessionId = sessionId;
	}

	/** @return the session's service of that type, or null when there is none or the session ended */
	public <V> V getService(Class<V> type) {
		DsfSession session = DsfSession.getSession(sessionId);
		return session == null ? null : session.getService(type);
	}

	public String getSessionId() {
		return sessionId;
	}

	public void dispose() {
		// nothing is held
	}
}
