package com.alrarix.tools.ide.qde.debug.internal.core.dsf;

import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunch;

import org.eclipse.cdt.dsf.debug.service.IProcesses;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControl;
import org.eclipse.cdt.dsf.gdb.service.GdbDebugServicesFactory;
import org.eclipse.cdt.dsf.mi.service.IMIBackend;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Creates the services of a gdb session that debugs a program on a target, for one launch and
 * kind of session.
 */
public class QDEDSFGdbDebugServiceFactory extends GdbDebugServicesFactory {

	/**
	 * The version is kept as given to the base class.
	 */
	protected final String fVersion;
	protected final IQDELaunch fLaunch;
	protected final QDELaunchSessionType sessionType;

	public QDEDSFGdbDebugServiceFactory(String version, IQDELaunch launch, QDELaunchSessionType sessionType) {
		super(version);
		this.fVersion = version;
		this.fLaunch = launch;
		this.sessionType = sessionType;
	}

	@Override
	protected IMIBackend createBackendGDBService(DsfSession session, ILaunchConfiguration lc) {
		// The backend gets the session type, so that isAttachSession answers for this launch.
		return new QDEDSFGDBBackend(session, lc, sessionType);
	}

	@Override
	protected ICommandControl createCommandControl(DsfSession session, ILaunchConfiguration config) {
		// Each control gets its own command factory, along with the launch and session type it
		// serves.
		return new QDEDSFGDBControl(session, config, new QDEDSFCommandFactory(), fLaunch, sessionType);
	}

	@Override
	protected IProcesses createProcessesService(DsfSession session) {
		// The program's process then becomes a QDEDSFMIInferiorProcess.
		return new QDEDSFGDBProcesses(session);
	}
}
