// Stand-in for Eclipse CDT DSF-GDB's StartOrRestartProcessSequence_7_0: starts (or, when
// restarting, runs again) the program of a gdb 7 session: makes its process, hands it to the
// processes service, and gives the monitor the program's context. A program the session is not
// attached to at the user's request runs on, after a temporary breakpoint at the stop-at-main
// symbol when the launch asks for one.
package org.eclipse.cdt.dsf.gdb.service;

import java.io.OutputStream;
import java.util.Map;

import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.ReflectionSequence;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.IMIBackend;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.mi.service.command.MIInferiorProcess;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class StartOrRestartProcessSequence_7_0 extends ReflectionSequence {

	private final IRunControl.IContainerDMContext containerDmc;
	private final Map<String, Object> attributes;
	private final boolean restart;
	private final DataRequestMonitor<IRunControl.IContainerDMContext> dataRm;
	private DsfServicesTracker tracker;

	public StartOrRestartProcessSequence_7_0(DsfExecutor executor, IRunControl.IContainerDMContext containerDmc,
			Map<String, Object> attributes, boolean restart, DataRequestMonitor<IRunControl.IContainerDMContext> rm) {
		super(executor, rm);
		this.containerDmc = containerDmc;
		this.attributes = attributes;
		this.restart = restart;
		this.dataRm = rm;
	}

	@Override
	protected String[] getExecutionOrder(String group) {
		// Only four steps here; CDT's sequence also creates a console, sets up reverse debugging
		// and cleans up after itself.
		return GROUP_TOP_LEVEL.equals(group)
				? new String[] { "stepInitializeBaseSequence", "stepInitializeInputOutput", "stepInsertStopOnMainBreakpoint", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						"stepRunProgram" } //$NON-NLS-1$
				: null;
	}

	@Execute
	public void stepInitializeBaseSequence(RequestMonitor rm) {
		tracker = new DsfServicesTracker(null, containerDmc.getSessionId());
		if (tracker.getService(GDBProcesses.class) == null || tracker.getService(IMIBackend.class) == null) {
			rm.setStatus(new Status(IStatus.ERROR, "org.eclipse.cdt.dsf.gdb", "The debug session has no processes service")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		dataRm.setData(containerDmc);
		rm.done();
	}

	@Execute
	public void stepInitializeInputOutput(RequestMonitor rm) {
		OutputStream gdbInput = tracker.getService(IMIBackend.class).getMIOutputStream();
		tracker.getService(GDBProcesses.class).inferiorStarted(getMIInferiorProcess(containerDmc, gdbInput));
		rm.done();
	}

	@Execute
	public void stepInsertStopOnMainBreakpoint(RequestMonitor rm) {
		IGDBControl control = tracker.getService(IGDBControl.class);
		if (isAttachSession() || control == null
				|| !Boolean.TRUE.equals(attributes.get(ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_STOP_AT_MAIN))) {
			rm.done();
			return;
		}
		Object symbol = attributes.get(ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_STOP_AT_MAIN_SYMBOL);
		control.queueCommand(new CommandFactory().createMIBreakInsert(control.getContext(), true, symbol == null ? "main" : symbol.toString()), //$NON-NLS-1$
				new DataRequestMonitor<MIInfo>(getExecutor(), rm));
	}

	/** On a restart, runs the program again; a program started on the target runs on. */
	@Execute
	public void stepRunProgram(RequestMonitor rm) {
		IGDBControl control = tracker.getService(IGDBControl.class);
		if (!restart && isAttachSession() || control == null) {
			rm.done();
			return;
		}
		control.queueCommand(new MICommand<MIInfo>(control.getContext(), restart ? "-exec-run" : "-exec-continue"), //$NON-NLS-1$ //$NON-NLS-2$
				new DataRequestMonitor<MIInfo>(getExecutor(), rm));
	}

	private boolean isAttachSession() {
		return ICDTLaunchConfigurationConstants.DEBUGGER_MODE_ATTACH.equals(attributes.get(ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_START_MODE));
	}

	protected MIInferiorProcess getMIInferiorProcess(IRunControl.IContainerDMContext container, OutputStream gdbOutputStream) {
		return new MIInferiorProcess(container, gdbOutputStream);
	}
}
