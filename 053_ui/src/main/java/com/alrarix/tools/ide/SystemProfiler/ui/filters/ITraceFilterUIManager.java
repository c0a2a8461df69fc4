package com.alrarix.tools.ide.SystemProfiler.ui.filters;

import com.alrarix.tools.ide.SystemProfiler.core.filters.ITraceFilterManager;

import org.eclipse.ui.IWorkbenchWindow;

/**
 * The trace filter active in each workbench window: what the window's trace panes and views hide.
 */
public interface ITraceFilterUIManager {
	/**
	 * One manager for the whole workbench. Each window keeps its own filter in it, and every
	 * listener hears of all windows.
	 */
	ITraceFilterUIManager INSTANCE = new TraceFilterUIManager();

	/** @return the window's filter; a window starts with one that hides nothing */
	ITraceFilterManager.TraceFilterDefinition getActiveTraceFilter(IWorkbenchWindow window);

	/**
	 * Listeners hear of every window's filter, not only one window's.
	 */
	void addListener(ITraceFilterUIManagerListener listener);

	void removeListener(ITraceFilterUIManagerListener listener);
}
