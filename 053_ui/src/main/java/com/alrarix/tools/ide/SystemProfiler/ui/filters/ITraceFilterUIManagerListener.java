package com.alrarix.tools.ide.SystemProfiler.ui.filters;

import com.alrarix.tools.ide.SystemProfiler.core.filters.ITraceFilterManager;

import java.util.Collection;

import org.eclipse.ui.IWorkbenchWindow;

/**
 * Told of filter changes in any workbench window. Extend TraceFilterUIManagerListener to override
 * only the methods needed.
 */
public interface ITraceFilterUIManagerListener {
	/**
	 * The active filter of the windows changed its data.
	 *
	 * @param hint the kind of data that changed, e.g. "element"
	 */
	void activeFilterModified(Object hint, int changeType, Collection<IWorkbenchWindow> windows);

	/** A window got an active filter. */
	void filterActivated(ITraceFilterManager.TraceFilterDefinition newFilter,
			ITraceFilterManager.TraceFilterDefinition oldFilter, IWorkbenchWindow window);
}
