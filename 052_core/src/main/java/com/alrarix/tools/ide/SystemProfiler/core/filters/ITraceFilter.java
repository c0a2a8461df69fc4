package com.alrarix.tools.ide.SystemProfiler.core.filters;

import com.alrarix.tools.ide.SystemProfiler.core.TraceEvent;

/**
 * Hides elements and events from the views of a trace.
 */
public interface ITraceFilter extends ITraceElementFilter {
	/**
	 * True keeps the event in view; false hides it.
	 */
	boolean select(TraceEvent event);
}
