/*
 * Runs model-notifier callbacks one after another on a single WorkspaceJob, shared through the
 * DEFAULT instance. asyncExec queues runnables under woSync and schedules the job only when the
 * queue was empty. The job drains the queue first-in first-out and finishes once it finds the
 * queue empty, so the next asyncExec schedules it again. Events are never discarded.
 */
package com.brarovia.tad.tools.qml.core.internal.model;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.model.ModelNotifier;

import java.util.LinkedList;

import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class WorkspaceOperationModelNotifier extends AsyncMergeModelNotifier {

	public static final ModelNotifier	DEFAULT	= new WorkspaceOperationModelNotifier();

	private final Object			woSync;
	private final LinkedList<Runnable>	runnableList;
	private final WorkspaceJob		job;

	protected boolean discardFireEvent() {
		return false;
	}

	protected void asyncExec(Runnable runnable) {
		synchronized (woSync) {
			if (runnableList.isEmpty()) {
				job.schedule();
			}
			runnableList.add(runnable);
		}
	}

	private WorkspaceOperationModelNotifier() {
		woSync = new Object();
		runnableList = new LinkedList<Runnable>();
		job = new WorkspaceJob(getClass().getName()) {

			@Override
			public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
				// Each runnable runs outside the lock, so asyncExec can add work meanwhile. An
				// exception is reported as a warning and the loop continues with the next
				// runnable.
				while (true) {
					Runnable runnable;
					synchronized (woSync) {
						if (runnableList.isEmpty()) {
							return Status.OK_STATUS;
						}
						runnable = runnableList.removeFirst();
					}
					try {
						runnable.run();
					}
					catch (Exception e) {
						QMLCorePlugin.warning(e);
					}
				}
			}
		};
	}
}
