package com.alrarix.tools.ide.SystemProfiler.core.condition;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceEventProvider;
import com.alrarix.tools.ide.SystemProfiler.core.TraceEvent;
import com.alrarix.tools.ide.SystemProfiler.core.filters.ITraceElementFilter;

/**
 * A named test on trace events, used to count and search for them.
 */
public interface ITraceEventCondition {
	/**
	 * Shown to the user; BooleanCondition joins two names into "(a AND b)".
	 */
	String getConditionName();

	/**
	 * @param filter when not null, the event's owner must also pass it
	 */
	boolean select(ITraceEventProvider provider, TraceEvent event, ITraceElementFilter filter);
}
