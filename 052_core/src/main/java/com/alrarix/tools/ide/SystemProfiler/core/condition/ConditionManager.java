package com.alrarix.tools.ide.SystemProfiler.core.condition;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.ListenerList;

/**
 * Keeps the conditions in insertion order with no duplicates by equals. Listeners run after the
 * lock is released, so they may call back into the manager.
 */
public class ConditionManager implements IConditionManager {
	final List<ITraceEventCondition> fConditions = new ArrayList<ITraceEventCondition>();
	final ListenerList<IConditionChangeListener> fListeners = new ListenerList<IConditionChangeListener>();

	public synchronized ITraceEventCondition[] getConditions() {
		// A copy, so changing the array does not change the manager.
		return fConditions.toArray(new ITraceEventCondition[fConditions.size()]);
	}

	public void addCondition(ITraceEventCondition condition) {
		synchronized (this) {
			// Adding a condition already held notifies no one.
			if (fConditions.contains(condition))
				return;
			fConditions.add(condition);
		}
		for (IConditionChangeListener l : fListeners)
			l.add(condition);
	}

	public void removeCondition(ITraceEventCondition condition) {
		synchronized (this) {
			// Removing a condition not held notifies no one.
			if (!fConditions.remove(condition))
				return;
		}
		for (IConditionChangeListener l : fListeners)
			l.remove(condition);
	}

	public void addConditionListener(IConditionChangeListener listener) {
		fListeners.add(listener);
	}

	public void removeConditionListener(IConditionChangeListener listener) {
		fListeners.remove(listener);
	}
}
