package com.alrarix.tools.ide.target.core.model;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * A refresh of one model, run by the model (see {@link TargetModel#refresh}).
 */
final class TargetRefreshRequest implements ITargetRefreshRequest {

	private final TargetModel model;
	private final IRefreshIndex index;
	final IUpdateSite site;
	/**
	 * Replaced rather than cleared on dispose, since run works on its own copy.
	 */
	private List<RefreshRequest> requests = new ArrayList<>();
	private boolean dispose;
	private final Job job;

	TargetRefreshRequest(TargetModel model, IRefreshIndex index, IUpdateSite site) {
		this.model = model;
		this.index = index;
		this.site = site;
		job = new Job("Refreshing " + model.getName()) { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				TargetRefreshRequest.this.run(monitor);
				// Reports cancel even though model.refresh may have ended normally.
				return monitor.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS;
			}
		};
		job.setSystem(true);
	}

	void add(TargetDataElement element, DataKey[] keys) {
		DataKey[] resolved = new DataKey[keys.length];
		for (int i = 0; i < keys.length; i++) {
			// The children key is resolved here, so providers and failure marks see the element's
			// own child key.
			resolved[i] = element.resolve(keys[i]);
		}
		requests.add(new RefreshRequest(element, resolved, this));
	}

	public IRefreshIndex getRefreshIndex() {
		return index;
	}

	public IStatus run(IProgressMonitor monitor) {
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}
		List<RefreshRequest> list;
		synchronized (this) {
			// Copied under the lock, so elements added during the refresh don't change this run.
			list = new ArrayList<>(requests);
		}
		IStatus status = model.refresh(this, list, monitor);
		if (site != null) {
			// Each element request is reported aborted before the site hears the refresh
			// completed.
			if (monitor.isCanceled()) {
				for (RefreshRequest request : list) {
					site.refreshAborted(request);
				}
			}
			site.targetRefreshComplete(this);
		}
		// Only after the site has been told; the next run would hand providers no requests.
		if (dispose) {
			synchronized (this) {
				requests = new ArrayList<>();
			}
		}
		return status;
	}

	public void start() {
		job.schedule();
	}

	public boolean perform(long timeout) {
		start();
		try {
			// False when the timeout passes first; the job still runs.
			return job.join(timeout, null);
		} catch (InterruptedException e) {
			// Restores the interrupt flag and reports the refresh as not ended in time.
			Thread.currentThread().interrupt();
			return false;
		}
	}

	public void showProgress(boolean show) {
		// A user job shows its progress; a system job stays hidden.
		job.setUser(show);
		job.setSystem(!show);
	}

	public void setDisposeOnCompletion(boolean dispose) {
		this.dispose = dispose;
	}
}
