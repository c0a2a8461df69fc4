// Stand-in for Eclipse CDT DSF's Sequence: runs its steps one after the other on the executor,
// each step going on when the previous one's request monitor completes. When a step fails, is
// canceled or throws, the steps that completed before it are rolled back in reverse order and the
// sequence's request monitor gets the failure.
package org.eclipse.cdt.dsf.concurrent;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;

/**
 * Unlike DSF's Sequence, which is also a Future, this stub is only a Runnable, so nothing can wait
 * on it or cancel it through it.
 */
public abstract class Sequence implements Runnable {

	/** One step: execute() completes its monitor when done; rollBack() undoes it. */
	public static class Step {
		public void execute(RequestMonitor rm) {
			rm.done();
		}

		public void rollBack(RequestMonitor rm) {
			rm.done();
		}

		public int getTicks() {
			return 1;
		}
	}

	private final DsfExecutor executor;
	private final RequestMonitor requestMonitor;
	private final IProgressMonitor progressMonitor;
	private Step[] steps;

	public Sequence(DsfExecutor executor) {
		this(executor, (RequestMonitor) null);
	}

	public Sequence(DsfExecutor executor, RequestMonitor rm) {
		this.executor = executor;
		this.requestMonitor = rm;
		this.progressMonitor = rm instanceof RequestMonitorWithProgress
				? ((RequestMonitorWithProgress) rm).getProgressMonitor()
				: new NullProgressMonitor();
	}

	public abstract Step[] getSteps();

	public DsfExecutor getExecutor() {
		return executor;
	}

	public RequestMonitor getRequestMonitor() {
		return requestMonitor;
	}

	public IProgressMonitor getProgressMonitor() {
		return progressMonitor;
	}

	/** Runs the sequence; call it on the executor (executor.execute(sequence)). */
	@Override
	public void run() {
		try {
			steps = getSteps();
		} catch (RuntimeException e) {
			finish(error(e), false);
			return;
		}
		int ticks = 0;
		for (Step step : steps) {
			ticks += step.getTicks();
		}
		progressMonitor.beginTask("", ticks); //$NON-NLS-1$
		executeStep(0);
	}

	private void executeStep(final int index) {
		if (index == steps.length) {
			finish(Status.OK_STATUS, false);
			return;
		}
		if (progressMonitor.isCanceled()) {
			rollBack(index - 1, Status.CANCEL_STATUS, true);
			return;
		}
		try {
			steps[index].execute(new RequestMonitor(executor, null) {
				@Override
				protected void handleCompleted() {
					progressMonitor.worked(steps[index].getTicks());
					if (isSuccess()) {
						executeStep(index + 1);
					} else {
						rollBack(index - 1, isCanceled() ? Status.CANCEL_STATUS : getStatus(), isCanceled());
					}
				}
			});
		} catch (RuntimeException e) {
			rollBack(index - 1, error(e), false);
		}
	}

	private void rollBack(final int index, final IStatus failure, final boolean canceled) {
		if (index < 0) {
			finish(failure, canceled);
			return;
		}
		try {
			steps[index].rollBack(new RequestMonitor(executor, null) {
				@Override
				protected void handleCompleted() {
					rollBack(index - 1, failure, canceled);
				}
			});
		} catch (RuntimeException e) {
			rollBack(index - 1, failure, canceled);
		}
	}

	private void finish(IStatus status, boolean canceled) {
		progressMonitor.done();
		if (requestMonitor != null) {
			requestMonitor.setStatus(status);
			if (canceled) {
				requestMonitor.cancel();
			}
			requestMonitor.done();
		}
	}

	private static IStatus error(Throwable e) {
		return new Status(IStatus.ERROR, "org.eclipse.cdt.dsf", String.valueOf(e.getMessage()), e); //$NON-NLS-1$
	}
}
