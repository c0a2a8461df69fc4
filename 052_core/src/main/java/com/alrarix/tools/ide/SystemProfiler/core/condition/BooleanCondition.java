package com.alrarix.tools.ide.SystemProfiler.core.condition;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceEventProvider;
import com.alrarix.tools.ide.SystemProfiler.core.TraceEvent;
import com.alrarix.tools.ide.SystemProfiler.core.filters.ITraceElementFilter;

/**
 * Joins two conditions: operator AND (0) selects events both select, OR (1) those either selects.
 */
public class BooleanCondition implements ITraceEventCondition {
	/**
	 * Any operator other than OR acts as AND, both in select and in the name.
	 */
	public static final int AND = 0;
	public static final int OR = 1;

	final ITraceEventCondition fLeft;
	final int fOperator;
	final ITraceEventCondition fRight;

	public BooleanCondition(ITraceEventCondition left, int operator, ITraceEventCondition right) {
		fLeft = left;
		fOperator = operator;
		fRight = right;
	}

	public String getConditionName() {
		return "(" + fLeft.getConditionName() + (fOperator == OR ? " OR " : " AND ") + fRight.getConditionName() + ")";
	}

	public boolean select(ITraceEventProvider provider, TraceEvent event, ITraceElementFilter filter) {
		if (fOperator == OR)
			return fLeft.select(provider, event, filter) || fRight.select(provider, event, filter);
		return fLeft.select(provider, event, filter) && fRight.select(provider, event, filter);
	}

	public String toString() {
		return getConditionName();
	}
}
