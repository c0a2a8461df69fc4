// Stand-in for Eclipse CDT DSF's RequestMonitor: the callback of an asynchronous request. done()
// runs handleCompleted() once, on the monitor's executor; by default a success completes the
// parent monitor and a failure or cancel is handed on to it.
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class RequestMonitor {

	private final Executor executor;
	private final RequestMonitor parent;
	private IStatus status = Status.OK_STATUS;
	private boolean canceled;
	private boolean done;

	public RequestMonitor(Executor executor, RequestMonitor parentRequestMonitor) {
		this.executor = executor;
		this.parent = parentRequestMonitor;
	}

	public Executor getExecutor() {
		return executor;
	}

	public synchronized void setStatus(IStatus status) {
		this.status = status;
	}

	public synchronized IStatus getStatus() {
		return status;
	}

	/** Marks the request as canceled; done() must still be called. */
	public synchronized void cancel() {
		canceled = true;
	}

	/** @return whether this monitor or one of its parents was canceled */
	public boolean isCanceled() {
		synchronized (this) {
			if (canceled) {
				return true;
			}
		}
		return parent != null && parent.isCanceled();
	}

	/** @return true unless the request was canceled or its status is an error */
	public boolean isSuccess() {
		return !isCanceled() && getStatus().getSeverity() < IStatus.ERROR;
	}

	public synchronized boolean isDone() {
		return done;
	}

	/** Completes the request; later calls are ignored. */
	public void done() {
		synchronized (this) {
			// A second done() returns quietly in this stub, unlike DSF's RequestMonitor, which
			// throws IllegalStateException.
			if (done) {
				return;
			}
			done = true;
		}
		try {
			executor.execute(this::handleCompleted);
		} catch (RejectedExecutionException e) {
			// the session's executor has shut down: complete on this thread
			handleCompleted();
		}
	}

	protected void handleCompleted() {
		if (isSuccess()) {
			handleSuccess();
		} else {
			handleFailure();
		}
	}

	protected void handleSuccess() {
		if (parent != null) {
			parent.done();
		}
	}

	protected void handleFailure() {
		if (parent != null) {
			parent.setStatus(getStatus());
			if (isCanceled()) {
				parent.cancel();
			}
			parent.done();
		}
	}

	@Override
	public String toString() {
		return "RequestMonitor " + getStatus(); //$NON-NLS-1$
	}
}
