package com.alrarix.tools.ide.qde.debug.internal.core.dsf;

import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunch;

import org.eclipse.cdt.dsf.gdb.service.command.GDBControl;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * The command control of a gdb (before 7.2) that debugs a program on a target, for one launch.
 */
public class QDEDSFGDBControl extends GDBControl {

	/**
	 * Both fixed at construction: the launch this control serves and the kind of session it runs.
	 */
	private final IQDELaunch launch;
	private final QDELaunchSessionType sessionType;

	public QDEDSFGDBControl(DsfSession session, ILaunchConfiguration config, CommandFactory factory, IQDELaunch launch,
			QDELaunchSessionType sessionType) {
		super(session, config, factory);
		this.launch = launch;
		this.sessionType = sessionType;
	}

	public IQDELaunch getLaunch() {
		return launch;
	}

	public QDELaunchSessionType getSessionType() {
		return sessionType;
	}
}
