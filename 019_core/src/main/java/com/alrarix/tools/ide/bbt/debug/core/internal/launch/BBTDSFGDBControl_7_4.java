package com.alrarix.tools.ide.bbt.debug.core.internal.launch;

import com.alrarix.tools.ide.qde.debug.core.QDELaunchUtils;
import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunch;
import com.alrarix.tools.ide.qde.debug.internal.core.dsf.QDEDSFGDBControl_7_4;
import com.alrarix.tools.ide.qde.debug.internal.core.dsf.QDELaunchSessionType;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.gdb.service.IGDBBackend;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunchConfiguration;

public class BBTDSFGDBControl_7_4 extends QDEDSFGDBControl_7_4 {

	protected IQDELaunch fLaunch;
	private QDELaunchSessionType sessionType;
	protected ILaunchConfiguration fConfig;
	private boolean fDisconnected = false;
	private boolean fTerminated;

	/**
	 * Class that handles control of the Command line interface for DSF.
	 * 
	 * @param session
	 *            the debug session
	 * @param config
	 *            the launch configuration
	 * @param factory
	 *            the command factory
	 * @param launch
	 *            the launch being controlled
	 * @param sessionType
	 *            the kind of launch session
	 */
	public BBTDSFGDBControl_7_4(DsfSession session, ILaunchConfiguration config,
			CommandFactory factory, IQDELaunch launch,
			QDELaunchSessionType sessionType) {
		super(session, config, factory, launch, sessionType);
		fLaunch = launch;
		this.sessionType = sessionType;
		fConfig = config;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.cdt.dsf.gdb.service.GDBControl#terminate(org.eclipse.cdt.dsf
	 * .concurrent.RequestMonitor)
	 */
	@Override
	public void terminate(final RequestMonitor rm) {
		// Repeated terminate requests finish immediately, so teardown happens only once.
		if (fTerminated) {
			rm.done();
			return;
		}
		fTerminated = true;
		// Participants are asked to terminate first with the same rm, which the later steps also
		// complete.
		terminateLaunchParticipants(rm);
		boolean isAttach = sessionType == QDELaunchSessionType.DEBUGATTACH
				|| sessionType == QDELaunchSessionType.PROFILEATTACH;
		if (isAttach) {
			disconnect(rm);
			return;
		}

		// Serial debug skips the whole shutdown and only completes rm.
		if (!QDELaunchUtils.isSerialDebug(fConfig)) {
			// If GDB is already taken care of, there is nothing left to do
			if (fDisconnected) {
				return;
			}

			try {
				// A DebugException is swallowed so the GDB abort and termination still run; a launch
				// ended before its program was started has no process to terminate.
				if (fLaunch.getProcessToDebug() != null) {
					fLaunch.getProcessToDebug().terminate();
				}
			} catch (DebugException e) {
			}

			// Put GDB in a state where it can be killed without waiting for
			// any User operation
			IGDBBackend gdbBackend = (IGDBBackend) getServicesTracker()
					.getService(IGDBBackend.class);
			if (gdbBackend != null) {
				gdbBackend.interrupt();
			}

			// The abort is queued only after GDB has been interrupted, so it is not held up by a
			// running target.
			ICommand<MIInfo> cmd = getCommandFactory().createCLIExecAbort(
					getContext());

			queueCommand(cmd,
					new DataRequestMonitor<MIInfo>(getExecutor(), rm) {
						@Override
						protected void handleCompleted() {
							// basicTerminate is used here instead of super.terminate, for both the
							// abort path and disconnect.
							BBTDSFGDBControl_7_4.this.basicTerminate(rm);
						}
					});
		} else {
			rm.done();
		}
	}

	/**
	 * Marks the control as disconnected only after basicTerminate has been started.
	 */
	public void disconnect(final RequestMonitor rm) {
		basicTerminate(rm);
		fDisconnected = true;
	}

}
