package com.alrarix.tools.utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Runs operations one after the other, in the order dispatched, in a background job. A
 * {@link IOperation.Mergeable} operation may fold itself into one still waiting.
 */
public class DispatchQueue {

	private final List<IOperation> pending = new ArrayList<>();
	private final Job job;

	/**
	 * @param name the job's name
	 * @param system whether the job is a system job, hidden from the progress views
	 */
	public DispatchQueue(String name, boolean system) {
		job = new Job(name) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				return runPending(monitor);
			}
		};
		job.setSystem(system);
	}

	public void dispatch(IOperation operation) {
		synchronized (pending) {
			IOperation toQueue = operation;
			if (operation instanceof IOperation.Mergeable) {
				toQueue = ((IOperation.Mergeable) operation).merge(new ArrayList<>(pending));
			}
			if (toQueue != null) {
				pending.add(toQueue);
			}
		}
		job.schedule();
	}

	private IStatus runPending(IProgressMonitor monitor) {
		MultiStatus result = new MultiStatus(DispatchQueue.class.getName(), 0, job.getName(), null);
		while (!monitor.isCanceled()) {
			IOperation next;
			synchronized (pending) {
				if (pending.isEmpty()) {
					break;
				}
				next = pending.remove(0);
			}
			try {
				next.execute(monitor);
			} catch (CoreException e) {
				result.add(e.getStatus());
			} catch (RuntimeException e) {
				result.add(new Status(IStatus.ERROR, DispatchQueue.class.getName(), e.toString(), e));
			}
		}
		return result.isOK() ? Status.OK_STATUS : result;
	}
}
