package com.alrarix.tools.ide.SystemProfiler.neutrino.core;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceElement;
import com.alrarix.tools.ide.SystemProfiler.core.parser.TraceThreadElement;

/**
 * Kernel knowledge the views share.
 */
public final class NeutrinoTraceUtil {
	/** The kernel's process; its threads 1..n are the idle threads of CPUs 0..n-1. */
	public static final int KERNEL_PID = 1;

	private NeutrinoTraceUtil() {
	}

	/**
	 * Only threads 1..cpuCount of process 1 count as idle; thread 0 and higher thread numbers of
	 * the kernel do not.
	 */
	public static boolean isIdle(ITraceElement owner, int cpuCount) {
		return owner instanceof TraceThreadElement && ((TraceThreadElement) owner).getProcess().getID() == KERNEL_PID
				&& owner.getID() >= 1 && owner.getID() <= cpuCount;
	}
}
