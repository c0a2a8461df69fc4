package com.alrarix.tools.ide.SystemProfiler.core.condition;

/**
 * The conditions the user defined, shared by all traces.
 */
public interface IConditionManager {
	/**
	 * ConditionManager returns a copy in insertion order.
	 */
	ITraceEventCondition[] getConditions();

	void addCondition(ITraceEventCondition condition);

	void removeCondition(ITraceEventCondition condition);

	void addConditionListener(IConditionChangeListener listener);

	void removeConditionListener(IConditionChangeListener listener);
}
