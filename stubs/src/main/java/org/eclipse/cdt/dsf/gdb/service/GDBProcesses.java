// Stand-in for Eclipse CDT DSF-GDB's GDBProcesses: keeps the program that the session debugs (an
// MIInferiorProcess made when debugging starts) and hands it the output and the exit that gdb
// reports.
package org.eclipse.cdt.dsf.gdb.service;

import java.io.OutputStream;
import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.IProcesses;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.gdb.service.command.GDBControl;
import org.eclipse.cdt.dsf.mi.service.IMIBackend;
import org.eclipse.cdt.dsf.mi.service.command.MIInferiorProcess;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfSession;

public class GDBProcesses extends AbstractDsfService implements IProcesses {

	private MIInferiorProcess inferior;

	public GDBProcesses(DsfSession session) {
		super(session);
	}

	@Override
	public void initialize(RequestMonitor rm) {
		register(IProcesses.class, GDBProcesses.class);
		super.initialize(rm);
	}

	/** @return the context of the program with that process id */
	public IRunControl.IContainerDMContext createContainerContext(int pid) {
		return new GDBControl.ContainerContext(getSession().getId(), Integer.valueOf(pid));
	}

	/** Starts debugging the program gdb is attached to: makes its process. */
	public void startDebugging(IRunControl.IContainerDMContext containerDmc, Map<String, Object> attributes,
			DataRequestMonitor<IRunControl.IContainerDMContext> rm) {
		inferiorStarted(getMIInferiorProcess(containerDmc, getServicesTracker().getService(IMIBackend.class).getMIOutputStream()));
		rm.setData(containerDmc);
		rm.done();
	}

	protected MIInferiorProcess getMIInferiorProcess(IRunControl.IContainerDMContext containerDmc, OutputStream gdbOutputStream) {
		return new MIInferiorProcess(containerDmc, gdbOutputStream);
	}

	public void inferiorStarted(MIInferiorProcess process) {
		inferior = process;
	}

	/** @return the debugged program, or null before debugging started */
	public MIInferiorProcess getInferiorProcess() {
		return inferior;
	}

	@DsfServiceEventHandler
	public void eventDispatched(IRunControl.IExitedDMEvent e) {
		if (inferior != null) {
			inferior.exited(e instanceof GDBControl.ExitedEvent ? ((GDBControl.ExitedEvent) e).getExitCode() : 0);
		}
	}

	@DsfServiceEventHandler
	public void eventDispatched(GDBControl.TargetOutputEvent e) {
		if (inferior != null) {
			inferior.targetOutput(e.getText());
		}
	}
}
