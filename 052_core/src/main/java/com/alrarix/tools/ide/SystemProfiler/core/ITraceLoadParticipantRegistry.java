package com.alrarix.tools.ide.SystemProfiler.core;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Runs the registered load participants over a trace and keeps them for the trace's views.
 */
public interface ITraceLoadParticipantRegistry {
	/**
	 * The shared registry. Loaded participants are kept per provider instance until unload.
	 */
	ITraceLoadParticipantRegistry INSTANCE = new TraceLoadParticipantRegistry();

	/**
	 * Makes one instance of each registered participant and feeds it every event of the trace.
	 */
	void load(ITraceEventProvider provider, IProgressMonitor monitor);

	/** Drops the participants of a trace that is closed. */
	void unload(ITraceEventProvider provider);

	/**
	 * @return the loaded participant of the given class for the trace, or null
	 */
	ITraceLoadParticipant getTraceLoadParticipant(Class type, ITraceEventProvider provider);
}
