package com.alrarix.tools.ide.qde.internal.ui.launch.dsf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.alrarix.tools.ide.qde.core.IQDELaunchConfigurationConstants;
import com.alrarix.tools.ide.qde.debug.core.QDEDebugCorePlugin;
import com.alrarix.tools.ide.qde.debug.core.QDELaunchUtils;
import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunchToolDelegate;
import com.alrarix.tools.ide.qde.debug.core.launch.QDELaunchStage;
import com.alrarix.tools.ide.qde.debug.internal.core.dsf.QDEDSFLaunch;
import com.alrarix.tools.ide.qde.debug.internal.core.dsf.QDELaunchSessionType;
import com.alrarix.tools.ide.utils.target.IQConnDescriptor;

import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ReflectionSequence;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitorWithProgress;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.gdb.service.GDBProcesses;
import org.eclipse.cdt.dsf.gdb.service.IGDBBackend;
import org.eclipse.cdt.dsf.gdb.service.command.GDBControl;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.mi.service.command.commands.CLICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

/**
 * The last part of a debug launch on a target, once gdb and its services run: gdb loads the
 * program's symbols, connects to the target (through the target agent, or a serial port),
 * attaches to the program (the one the launch started and holds, or, for an attach session, the
 * one picked) and the tool delegates are told of the release stages. The steps are those
 * {@link #getQNXSteps()} names, in that order; subclasses change the list and add steps.
 */
@SuppressWarnings("deprecation")
public class QDEDSFFinalLaunchSequence extends ReflectionSequence {

	protected final DsfSession fSession;
	protected final Map<String, Object> fAttributes;
	protected final QDEDSFLaunch fLaunch;
	protected final QDELaunchSessionType fSessionType;
	protected final IProgressMonitor fProgressMonitor;
	protected final List<IQDELaunchToolDelegate> fToolDelegates;
	protected final ILaunchConfigurationWorkingCopy fConfiguration;
	protected final boolean fAttach;
	protected final boolean fProfileAttach;
	protected final boolean fSerial;
	protected DsfServicesTracker fTracker;
	protected IGDBControl fCommandControl;
	protected CommandFactory fCommandFactory;

	public QDEDSFFinalLaunchSequence(DsfSession session, Map<String, Object> attributes, QDEDSFLaunch launch,
			QDELaunchSessionType sessionType, RequestMonitorWithProgress pm, List<IQDELaunchToolDelegate> toolDelegates,
			ILaunchConfigurationWorkingCopy config) {
		// Steps run on the session's executor, so they must not block it.
		super(session.getExecutor(), pm);
		fSession = session;
		fAttributes = attributes;
		fLaunch = launch;
		fSessionType = sessionType;
		fProgressMonitor = pm.getProgressMonitor();
		fToolDelegates = toolDelegates;
		fConfiguration = config;
		// Debug-attach and profile-attach both attach to the picked process. Serial is read from
		// the configuration, not from the session type.
		fAttach = sessionType == QDELaunchSessionType.DEBUGATTACH;
		fProfileAttach = sessionType == QDELaunchSessionType.PROFILEATTACH;
		fSerial = QDELaunchUtils.isSerialDebug(config);
	}

	/** @return the names of the steps, in the order they run */
	public String[] getQNXSteps() {
		// Order matters. Symbols load before gdb connects, and the pre-release notification comes
		// before connecting and attaching. Each attach step skips itself unless its case applies,
		// so at most one attaches. A serial session that is not an attach attaches to nothing.
		return new String[] { "stepInitializeQDEDSFFinalLaunchSequence", //$NON-NLS-1$
				"stepSetExecutable", //$NON-NLS-1$
				"stepNotifyDelegatePreRelease", //$NON-NLS-1$
				"stepStartQNXSession", //$NON-NLS-1$
				"stepAttachToProcessRemote", //$NON-NLS-1$
				"stepAttachToProcessRemoteAttach", //$NON-NLS-1$
				"stepNotifyDelegatePostRelease" }; //$NON-NLS-1$
	}

	@Override
	protected String[] getExecutionOrder(String group) {
		// Only the top-level group has steps.
		return GROUP_TOP_LEVEL.equals(group) ? getQNXSteps() : null;
	}

	/** Finds gdb's command control. */
	@Execute
	public void stepInitializeQDEDSFFinalLaunchSequence(RequestMonitor rm) {
		fTracker = new DsfServicesTracker(null, fSession.getId());
		fCommandControl = fTracker.getService(IGDBControl.class);
		// The step still completes; the error status makes the sequence stop and roll back earlier
		// steps.
		if (fCommandControl == null) {
			rm.setStatus(error("Cannot obtain the debugger's command control", null)); //$NON-NLS-1$
		} else {
			// Uses the control's own factory when there is one, so its command variants are kept.
			fCommandFactory = fCommandControl instanceof GDBControl ? ((GDBControl) fCommandControl).getCommandFactory()
					: new CommandFactory();
		}
		rm.done();
	}

	/** Loads the program's symbols and sets where gdb finds shared libraries and whether it loads their symbols. */
	@Execute
	public void stepSetExecutable(RequestMonitor rm) {
		IGDBBackend backend = fTracker.getService(IGDBBackend.class);
		List<ICommand<MIInfo>> commands = new ArrayList<ICommand<MIInfo>>();
		try {
			IPath program = backend.getProgramPath();
			if (program != null) {
				commands.add(fCommandFactory.createMIFileExecAndSymbols(fCommandControl.getContext(), program.toOSString()));
			}
			List<String> solibs = backend.getSharedLibraryPaths();
			// An empty list sends no search-path command. The auto-solib setting is always sent,
			// with true when unset, as the tab's default.
			if (!solibs.isEmpty()) {
				commands.add(fCommandFactory.createMIGDBSetSolibSearchPath(fCommandControl.getContext(),
						solibs.toArray(new String[solibs.size()])));
			}
			commands.add(fCommandFactory.createMIGDBSetAutoSolib(fCommandControl.getContext(),
					fConfiguration.getAttribute(IQDELaunchConfigurationConstants.ATTR_AUTO_SOLIB, true)));
		} catch (CoreException e) {
			rm.setStatus(e.getStatus());
			rm.done();
			return;
		}
		// The commands run in the order they were added: program, search path, auto-solib.
		queueCommands(commands.iterator(), rm);
	}

	@Execute
	public void stepNotifyDelegatePreRelease(RequestMonitor rm) {
		notifyDelegates(QDELaunchStage.PRE_RELEASE, rm);
	}

	/** Connects gdb to the target: its serial port, or its target agent. */
	@Execute
	public void stepStartQNXSession(RequestMonitor rm) {
		String target;
		if (fSerial) {
			// The port string from the launch attributes goes to gdb as given.
			target = (String) fAttributes.get(IQDELaunchConfigurationConstants.ATTR_DEBUG_SERIAL_PORT);
		} else {
			IQConnDescriptor agent = fLaunch.getTargetConnection() == null ? null
					: QDELaunchUtils.getQConnDescriptor(fLaunch.getTargetConnection());
			// With no connection or no descriptor, no command is sent and the step fails.
			if (agent == null) {
				rm.setStatus(error("The launch has no target to debug on", null)); //$NON-NLS-1$
				rm.done();
				return;
			}
			// Example: host h and port 8000 give "target qnx h:8000".
			target = agent.getHostName() + ':' + agent.getPort();
		}
		fCommandControl.queueCommand(new CLICommand<MIInfo>(fCommandControl.getContext(), "target qnx " + target), //$NON-NLS-1$
				new DataRequestMonitor<MIInfo>(getExecutor(), rm));
	}

	/** Disconnects gdb from the target when a later step fails. */
	@RollBack("stepStartQNXSession")
	public void rollBackStartQNXSession(RequestMonitor rm) {
		fCommandControl.queueCommand(new CLICommand<MIInfo>(fCommandControl.getContext(), "disconnect"), //$NON-NLS-1$
				new DataRequestMonitor<MIInfo>(getExecutor(), null) {
					@Override
					protected void handleCompleted() {
						rm.done();
					}
				});
	}

	/** Attaches to the program the launch started on the target (not in attach or serial sessions). */
	@Execute
	public void stepAttachToProcessRemote(RequestMonitor rm) {
		if (fAttach || fProfileAttach || fSerial) {
			rm.done();
			return;
		}
		attach(rm, true);
	}

	/** Attaches to the program picked for an attach session. */
	@Execute
	public void stepAttachToProcessRemoteAttach(RequestMonitor rm) {
		if (!fAttach && !fProfileAttach) {
			rm.done();
			return;
		}
		attach(rm, false);
	}

	@Execute
	public void stepNotifyDelegatePostRelease(RequestMonitor rm) {
		notifyDelegates(QDELaunchStage.POST_RELEASE, rm);
	}

	/**
	 * Attaches gdb to the launch's target process, starts debugging it and adds it to the launch;
	 * a started program then stops at main, when the configuration asks for it.
	 */
	private void attach(final RequestMonitor rm, final boolean started) {
		final int pid = fLaunch.getTargetProcessId();
		// A negative id means there is no process. Zero is passed to gdb.
		if (pid < 0) {
			rm.setStatus(error("No process to attach to on the target", null)); //$NON-NLS-1$
			rm.done();
			return;
		}
		final GDBProcesses processes = fTracker.getService(GDBProcesses.class);
		fCommandControl.queueCommand(fCommandFactory.createMITargetAttach(fCommandControl.getContext(), pid),
				new DataRequestMonitor<MIInfo>(getExecutor(), rm) {
					@Override
					protected void handleSuccess() {
						// Runs only after gdb has attached. Errors from either call reach rm
						// through the parent monitor.
						processes.startDebugging(processes.createContainerContext(pid), fAttributes,
								new DataRequestMonitor<IRunControl.IContainerDMContext>(getExecutor(), rm) {
									@Override
									protected void handleSuccess() {
										// The process is added to the launch only when gdb reports
										// one.
										if (processes.getInferiorProcess() != null) {
											fLaunch.addInferiorProcess(processes.getInferiorProcess(),
													QDELaunchUtils.renderProcessLabel(fLaunch));
										}
										stopAtMain(started, rm);
									}
								});
					}
				});
	}

	private void stopAtMain(boolean started, RequestMonitor rm) {
		List<ICommand<MIInfo>> commands = new ArrayList<ICommand<MIInfo>>();
		try {
			// Only a started program gets a breakpoint. With the attribute absent, none is set.
			if (started && fConfiguration.getAttribute(ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_STOP_AT_MAIN, false)) {
				String symbol = fConfiguration.getAttribute(ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_STOP_AT_MAIN_SYMBOL, "main"); //$NON-NLS-1$
				commands.add(fCommandFactory.createMIBreakInsert(fCommandControl.getContext(), true, symbol));
			}
		} catch (CoreException e) {
			// A failed read is logged and the attach still succeeds, with no breakpoint set.
			QDEDebugCorePlugin.log(e);
		}
		queueCommands(commands.iterator(), rm);
	}

	/** Sends the commands one after the other; the first that fails ends the step with its error. */
	protected void queueCommands(final Iterator<ICommand<MIInfo>> commands, final RequestMonitor rm) {
		// An empty iterator completes the step at once. Otherwise the next command is sent only
		// after the previous one succeeds.
		if (!commands.hasNext()) {
			rm.done();
			return;
		}
		fCommandControl.queueCommand(commands.next(), new DataRequestMonitor<MIInfo>(getExecutor(), rm) {
			@Override
			protected void handleSuccess() {
				queueCommands(commands, rm);
			}
		});
	}

	private void notifyDelegates(QDELaunchStage stage, RequestMonitor rm) {
		try {
			// Each notification takes one tick of the sequence's monitor. A failure fails the
			// step, and rm is completed in both cases.
			QDELaunchUtils.notifyDelegates(fConfiguration, fLaunch, stage, fToolDelegates, new SubProgressMonitor(fProgressMonitor, 1));
		} catch (CoreException e) {
			rm.setStatus(e.getStatus());
		}
		rm.done();
	}

	private static IStatus error(String message, Throwable e) {
		return new Status(IStatus.ERROR, QDEDebugCorePlugin.PLUGIN_ID, message, e);
	}
}
