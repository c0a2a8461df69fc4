package com.alrarix.tools.ide.SystemProfiler.ui.filters;

import com.alrarix.tools.ide.SystemProfiler.core.filters.ITraceFilterManager;

import java.util.Collection;

import org.eclipse.ui.IWorkbenchWindow;

/** A listener that ignores what it does not override. */
public class TraceFilterUIManagerListener implements ITraceFilterUIManagerListener {
	/**
	 * Does nothing. Override it to react to changes in a filter's data.
	 */
	public void activeFilterModified(Object hint, int changeType, Collection<IWorkbenchWindow> windows) {
	}

	/**
	 * Does nothing. Override it to react when a window first gets its filter.
	 */
	public void filterActivated(ITraceFilterManager.TraceFilterDefinition newFilter,
			ITraceFilterManager.TraceFilterDefinition oldFilter, IWorkbenchWindow window) {
	}
}
