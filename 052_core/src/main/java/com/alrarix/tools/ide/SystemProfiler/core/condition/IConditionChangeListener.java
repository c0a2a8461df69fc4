package com.alrarix.tools.ide.SystemProfiler.core.condition;

/**
 * ConditionManager calls add and remove only after its list has changed.
 */
public interface IConditionChangeListener {
	void add(ITraceEventCondition condition);

	void remove(ITraceEventCondition condition);

	void changed(ITraceEventCondition condition, String what);
}
