package com.alrarix.tools.ide.bbt.debug.ui.internal.launch;

import com.google.common.base.Predicate;
import com.alrarix.tools.ide.bbt.debug.ui.internal.BBTDebugUI;
import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunch;
import com.alrarix.tools.ide.target.core.model.DataKey;
import com.alrarix.tools.ide.target.core.model.IDataKeyList;
import com.alrarix.tools.ide.target.core.model.ITargetDataElement;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

/**
 * Asks the user which process on the target to attach to: the processes of the launch's target
 * that pass the launch's remote process selection filter. The request monitor gets the chosen
 * process id, or -1 when none is chosen; it is completed in every case.
 */
public class PromptForRemoteProcessJob extends Job {

	private static final DataKey[] PROCESS_KEYS = { IDataKeyList.sysProcesses };

	private final DataRequestMonitor<Integer> rm;

	public PromptForRemoteProcessJob(String name, DataRequestMonitor<Integer> rm) {
		super(name);
		this.rm = rm;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// -1 means no process. The finally below hands it to the monitor on every path that picks
		// none, including an exception thrown in between.
		int pid = -1;
		try {
			IQDELaunch launch = findLaunch();
			if (launch == null || launch.getTargetConnection() == null) {
				// The error goes to the monitor, not to the job's own result. The finally still
				// sets -1 and completes the monitor.
				rm.setStatus(new Status(IStatus.ERROR, BBTDebugUI.PLUGIN_ID, "The launch of this debug session has no target")); //$NON-NLS-1$
				return Status.OK_STATUS;
			}
			ITargetDataElement system = launch.getTargetConnection().getTargetModel().getSystem();
			// The process list is refreshed before it is read. Whatever perform returns, the
			// children are read afterwards.
			system.createRefreshRequest(PROCESS_KEYS).perform(2000);
			final List<ITargetDataElement> processes = selectable(system.getChildren(), launch.getRemoteProcessSelectionFilter());
			// A one-element array lets the UI-thread lambda hand the choice back to this job's
			// thread.
			final Object[] chosen = new Object[1];
			// The dialog must be built on the UI thread. syncExec blocks this job until the dialog
			// closes.
			Display.getDefault().syncExec(() -> {
				ElementListSelectionDialog dialog = new ElementListSelectionDialog(BBTDebugUI.getActiveWorkbenchShell(), new LabelProvider() {
					@Override
					public String getText(Object element) {
						ITargetDataElement process = (ITargetDataElement) element;
						return process.getName() + " (" + process.getID() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
					}
				});
				dialog.setTitle("Select Process"); //$NON-NLS-1$
				dialog.setMessage("Select a process on " + launch.getTargetConnection().getName() + " to attach to:"); //$NON-NLS-1$ //$NON-NLS-2$
				dialog.setElements(processes.toArray());
				if (dialog.open() == Window.OK) {
					// Only the first selected element counts. On cancel, chosen[0] stays null and
					// the pid stays -1.
					chosen[0] = dialog.getFirstResult();
				}
			});
			if (chosen[0] instanceof ITargetDataElement) {
				pid = ((ITargetDataElement) chosen[0]).getID();
			}
		} finally {
			rm.setData(pid);
			// The monitor is completed exactly once on every path, so whoever waits on it always
			// goes on.
			rm.done();
		}
		return Status.OK_STATUS;
	}

	/** The processes that pass the filter (all of them for a null filter), in the target's order. */
	static List<ITargetDataElement> selectable(ITargetDataElement[] processes, Predicate<Object> filter) {
		List<ITargetDataElement> result = new ArrayList<ITargetDataElement>();
		for (ITargetDataElement process : processes) {
			// A null filter keeps every process. An empty array gives an empty list, and the
			// dialog then lists nothing.
			if (filter == null || filter.apply(process)) {
				result.add(process);
			}
		}
		return result;
	}

	/** The launch whose debug session runs the request monitor's executor. */
	private IQDELaunch findLaunch() {
		// The launch is found by the identity of its session's executor with the monitor's
		// executor. The monitor must be built with the session's executor, or no launch is found
		// and the no-target error results. The first match wins.
		for (ILaunch launch : DebugPlugin.getDefault().getLaunchManager().getLaunches()) {
			if (launch instanceof GdbLaunch && launch instanceof IQDELaunch
					&& ((GdbLaunch) launch).getSession().getExecutor() == rm.getExecutor()) {
				return (IQDELaunch) launch;
			}
		}
		return null;
	}
}
