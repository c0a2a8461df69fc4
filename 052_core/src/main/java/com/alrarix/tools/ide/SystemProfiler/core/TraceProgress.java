package com.alrarix.tools.ide.SystemProfiler.core;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Reports a walk over the events of a cycle range to a progress monitor, by the cycle reached.
 */
public class TraceProgress {
	/**
	 * The monitor's total work, so progress is reported in tenths of a percent.
	 */
	private static final int TOTAL = 1000;

	final long fStart;
	final long fEnd;
	final IProgressMonitor fMonitor;
	int fWorked;

	public TraceProgress(ITraceEventProvider provider, long startCycle, long endCycle, IProgressMonitor monitor) {
		fStart = startCycle;
		fEnd = endCycle;
		fMonitor = monitor != null ? monitor : new NullProgressMonitor();
	}

	public TraceProgress(ITraceEventProvider provider, IProgressMonitor monitor) {
		this(provider, provider.getStartCycle(), provider.getEndCycle(), monitor);
	}

	public void beginTask(String name) {
		fMonitor.beginTask(name, TOTAL);
	}

	/**
	 * @return true when the user cancelled, so the walk should stop
	 */
	public boolean update(TraceEvent ev) {
		// An empty or reversed range reports no work and only checks for cancellation.
		if (fEnd > fStart) {
			// Start 1000, end 5000 and an event at cycle 2000 give done 1000 and worked 1000 *
			// 1000 / 4000 = 250.
			long done = Math.min(Math.max(ev.getCycle() - fStart, 0), fEnd - fStart);
			int worked = (int) (done * TOTAL / (fEnd - fStart));
			// Only forward steps are reported, so an earlier cycle never moves the monitor back.
			if (worked > fWorked) {
				fMonitor.worked(worked - fWorked);
				fWorked = worked;
			}
		}
		return fMonitor.isCanceled();
	}

	public void done() {
		fMonitor.done();
	}
}
