package com.alrarix.tools.ide.SystemProfiler.neutrino.core;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceEventProvider;

/**
 * Gives the cache providers their trace.
 */
public class QNXEventAccessor {
	ITraceEventProvider fProvider;

	public void initialize(ITraceEventProvider provider) {
		fProvider = provider;
	}

	public ITraceEventProvider getEventProvider() {
		return fProvider;
	}

	/** The cycles the whole trace spans. */
	public long getTotalCycles() {
		// Throws NullPointerException until initialize has given a provider.
		return fProvider.getEndCycle() - fProvider.getStartCycle();
	}
}
