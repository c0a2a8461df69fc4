// Stand-in for Eclipse CDT DSF's RequestMonitorWithProgress: a request monitor with a progress
// monitor, canceled when that progress monitor is.
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class RequestMonitorWithProgress extends RequestMonitor {

	private final IProgressMonitor progressMonitor;

	public RequestMonitorWithProgress(Executor executor, IProgressMonitor progressMonitor) {
		super(executor, null);
		this.progressMonitor = progressMonitor == null ? new NullProgressMonitor() : progressMonitor;
	}

	public IProgressMonitor getProgressMonitor() {
		return progressMonitor;
	}

	@Override
	public boolean isCanceled() {
		return super.isCanceled() || progressMonitor.isCanceled();
	}
}
