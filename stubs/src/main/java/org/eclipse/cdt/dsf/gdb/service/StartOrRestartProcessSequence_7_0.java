// Stand-in for Eclipse CDT DSF-GDB's StartOrRestartProcessSequence_7_0: starts (or, when
// restarting, runs again) the program of a gdb 7 session: makes its process, hands it to the
// processes service, and gives the monitor the program's context.
package org.eclipse.cdt.dsf.gdb.service;

import java.io.OutputStream;
import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.ReflectionSequence;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.IMIBackend;
import org.eclipse.cdt.dsf.mi.service.command.MIInferiorProcess;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class StartOrRestartProcessSequence_7_0 extends ReflectionSequence {

	private final IRunControl.IContainerDMContext containerDmc;
	private final boolean restart;
	private final DataRequestMonitor<IRunControl.IContainerDMContext> dataRm;
	private DsfServicesTracker tracker;

	public StartOrRestartProcessSequence_7_0(DsfExecutor executor, IRunControl.IContainerDMContext containerDmc,
			Map<String, Object> attributes, boolean restart, DataRequestMonitor<IRunControl.IContainerDMContext> rm) {
		super(executor, rm);
		this.containerDmc = containerDmc;
		this.restart = restart;
		this.dataRm = rm;
	}

	@Override
	protected String[] getExecutionOrder(String group) {
		return GROUP_TOP_LEVEL.equals(group)
				? new String[] { "stepInitializeBaseSequence", "stepInitializeInputOutput", "stepRunProgram" } //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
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

	/** On a restart, runs the program again. */
	@Execute
	public void stepRunProgram(RequestMonitor rm) {
		IGDBControl control = tracker.getService(IGDBControl.class);
		if (!restart || control == null) {
			rm.done();
			return;
		}
		control.queueCommand(new MICommand<MIInfo>(control.getContext(), "-exec-run"), new DataRequestMonitor<MIInfo>(getExecutor(), rm)); //$NON-NLS-1$
	}

	protected MIInferiorProcess getMIInferiorProcess(IRunControl.IContainerDMContext container, OutputStream gdbOutputStream) {
		return new MIInferiorProcess(container, gdbOutputStream);
	}
}
