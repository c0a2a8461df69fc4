package com.alrarix.tools.ide.qde.debug.internal.core.dsf;

import com.alrarix.tools.ide.qde.debug.core.IQDELaunchParticipant;
import com.alrarix.tools.ide.qde.debug.core.QDELaunchUtils;
import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunch;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.gdb.service.command.GDBControl;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * The command control of a gdb 7.2 or later that debugs a program on a target, for one launch.
 * Subclasses that change how the session terminates end gdb itself with {@link #basicTerminate}.
 */
public class QDEDSFGDBControl_7_4 extends GDBControl {

	private final IQDELaunch launch;
	private final QDELaunchSessionType sessionType;

	public QDEDSFGDBControl_7_4(DsfSession session, ILaunchConfiguration config, CommandFactory factory, IQDELaunch launch,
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

	/** Ends gdb; the monitor completes when it has exited. */
	protected void basicTerminate(RequestMonitor rm) {
		// Calls the base class's terminate directly, so a subclass that overrides terminate can
		// still end gdb without running its own override again.
		super.terminate(rm);
	}

	/**
	 * Tells the launch participants that the session terminates. The monitor is the termination's:
	 * it is left for the termination to complete.
	 */
	protected void terminateLaunchParticipants(RequestMonitor rm) {
		// Runs at once, with a monitor that reports nowhere. The target configuration passed is
		// null when the launch has no target connection, so participants must accept a null
		// configuration.
		QDELaunchUtils.notifyParticipants(getLaunchConfiguration(), launch, IQDELaunchParticipant.LaunchStage.TERMINATED,
				launch.getTargetConnection() == null ? null : launch.getTargetConnection().getTargetConfiguration(),
				sessionType, new NullProgressMonitor());
	}
}
