package com.alrarix.tools.ide.SystemProfiler.ui.condition;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceEventProvider;
import com.alrarix.tools.ide.SystemProfiler.core.condition.ITraceEventCondition;
import com.alrarix.tools.ide.SystemProfiler.core.condition.TraceEventCondition;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * Labels conditions by name; an event condition also by the event it selects, named as the trace
 * names it.
 */
public class ConditionLabelProvider extends LabelProvider {
	ITraceEventProvider fProvider;

	public void setEventProvider(ITraceEventProvider provider) {
		fProvider = provider;
	}

	public String getText(Object element) {
		if (!(element instanceof ITraceEventCondition))
			return super.getText(element);
		ITraceEventCondition c = (ITraceEventCondition) element;
		// A class or code of -1 means "any", and then no single event can be named. In that case,
		// or without a provider, only the condition name is shown.
		if (fProvider == null || !(c instanceof TraceEventCondition) || ((TraceEventCondition) c).getEventClass() == -1
				|| ((TraceEventCondition) c).getEventCode() == -1)
			return c.getConditionName();
		TraceEventCondition tc = (TraceEventCondition) c;
		// A condition named "Slow" shows as "Slow (" plus the trace's name for that class and
		// code, plus ")".
		return c.getConditionName() + " (" + fProvider.createTraceEventNameInterpreter(fProvider.getEventPropertiesContainer())
				.getEventString(tc.getEventClass(), tc.getEventCode()) + ")";
	}
}
