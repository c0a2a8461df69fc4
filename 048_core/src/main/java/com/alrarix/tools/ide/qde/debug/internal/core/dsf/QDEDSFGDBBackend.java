package com.alrarix.tools.ide.qde.debug.internal.core.dsf;

import org.eclipse.cdt.dsf.gdb.service.GDBBackend;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * The gdb of a launch on a target: the debugger the configuration names, started for the launch's
 * kind of session.
 */
public class QDEDSFGDBBackend extends GDBBackend {

	/**
	 * Fixed for the backend's life.
	 */
	private final QDELaunchSessionType sessionType;

	public QDEDSFGDBBackend(DsfSession session, ILaunchConfiguration lc, QDELaunchSessionType sessionType) {
		super(session, lc);
		this.sessionType = sessionType;
	}

	public QDELaunchSessionType getSessionType() {
		return sessionType;
	}

	/** @return whether gdb attaches to a program that already runs rather than to the one the launch started */
	public boolean isAttachSession() {
		// Only the two attach kinds count; RUN, DEBUG and PROFILE all start the program
		// themselves.
		return sessionType == QDELaunchSessionType.DEBUGATTACH || sessionType == QDELaunchSessionType.PROFILEATTACH;
	}
}
