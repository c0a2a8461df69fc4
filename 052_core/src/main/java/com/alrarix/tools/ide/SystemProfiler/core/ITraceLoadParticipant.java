package com.alrarix.tools.ide.SystemProfiler.core;

/**
 * Sees every event of a trace once while it loads, to gather what its views show later. Registered
 * with the extension point com.alrarix.tools.ide.SystemProfiler.core.traceLoadParticipants; one
 * instance is made for each loaded trace.
 */
public interface ITraceLoadParticipant {
	/**
	 * Called once before any event, then nextEvent for each event in iterator order, then
	 * finishLoad once.
	 */
	void beginLoad(ITraceEventProvider provider);

	void nextEvent(TraceEvent event);

	void finishLoad(ITraceEventProvider provider);
}
