package com.alrarix.tools.ide.SystemProfiler.ui.filters;

import com.alrarix.tools.ide.SystemProfiler.core.filters.ITraceFilterApplier;
import com.alrarix.tools.ide.SystemProfiler.core.filters.ITraceFilterManager;
import com.alrarix.tools.ide.SystemProfiler.core.filters.TraceFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.ui.IWorkbenchWindow;

class TraceFilterUIManager implements ITraceFilterUIManager {
	final Map<IWorkbenchWindow, ITraceFilterManager.TraceFilterDefinition> fFilters = new HashMap<IWorkbenchWindow, ITraceFilterManager.TraceFilterDefinition>();
	final ListenerList<ITraceFilterUIManagerListener> fListeners = new ListenerList<ITraceFilterUIManagerListener>();

	/**
	 * A window gets its filter on the first request. Only that call tells listeners, with a null
	 * old filter; later calls return the same definition quietly.
	 */
	public ITraceFilterManager.TraceFilterDefinition getActiveTraceFilter(final IWorkbenchWindow window) {
		ITraceFilterManager.TraceFilterDefinition def;
		// The lookup and the insert share one lock, so two threads asking for a new window end up
		// with one filter, not two.
		synchronized (fFilters) {
			def = fFilters.get(window);
			if (def != null)
				return def;
			final TraceFilter filter = new TraceFilter();
			def = new ITraceFilterManager.TraceFilterDefinition(filter, new ITraceFilterApplier() {
				public void adjustFilterData(Object[] data, String key, int action, int changeType) {
					filter.adjustFilterData(data, key, action, changeType);
					// Listeners hear about a change only after the filter has taken the data. The
					// key is the hint, and only this window is named.
					for (ITraceFilterUIManagerListener l : fListeners)
						l.activeFilterModified(key, changeType, Collections.singleton(window));
				}
			});
			fFilters.put(window, def);
		}
		// Listeners run outside the lock, so a slow listener does not hold up lookups for other
		// windows.
		for (ITraceFilterUIManagerListener l : fListeners)
			l.filterActivated(def, null, window);
		return def;
	}

	public void addListener(ITraceFilterUIManagerListener listener) {
		fListeners.add(listener);
	}

	public void removeListener(ITraceFilterUIManagerListener listener) {
		fListeners.remove(listener);
	}
}
