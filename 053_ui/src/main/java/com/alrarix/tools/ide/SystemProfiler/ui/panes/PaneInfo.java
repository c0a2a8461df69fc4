package com.alrarix.tools.ide.SystemProfiler.ui.panes;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceEventProvider;

import org.eclipse.core.runtime.ListenerList;

/**
 * What the panes of a trace editor share: the trace, the selected elements, the visible and the
 * selected time range, whether events are shown and the cycles a search found.
 */
public class PaneInfo {
	final ITraceEventProvider fProvider;
	final Object fResource;
	/**
	 * Built with this pane info so the states can reach the trace and fire their events through
	 * it.
	 */
	final ElementsStates fStates = new ElementsStates(this);
	final ListenerList<IPaneInfoListener> fListeners = new ListenerList<IPaneInfoListener>();
	ITimeRangeSelection fSelection;
	ITimeRangeSelection fVisible;
	boolean fShowEvents = true;
	/**
	 * An empty array, never null, means there are no matches.
	 */
	long[] fSearchResults = new long[0];

	/**
	 * @param resource the workspace file of the trace, or null
	 */
	public PaneInfo(ITraceEventProvider provider, Object resource) {
		fProvider = provider;
		fResource = resource;
		// Starts out showing the whole trace.
		fVisible = new TimeRangeSelection(provider, provider.getStartCycle(), provider.getEndCycle());
	}

	public ITraceEventProvider getEventProvider() {
		return fProvider;
	}

	public Object getResource() {
		return fResource;
	}

	public ElementsStates getElementsStates() {
		return fStates;
	}

	/** @return the selected range, or null before one is selected */
	public ITimeRangeSelection getTimeRangeSelection() {
		return fSelection;
	}

	public void setTimeRangeSelection(ITimeRangeSelection range) {
		// The event carries the range being replaced. For the first selection that is the new
		// range itself. Clearing when nothing was ever selected fires nothing.
		ITimeRangeSelection old = fSelection != null ? fSelection : range;
		if (old == null)
			return;
		fSelection = range;
		fireEvent(new PaneInfoEvent(PaneInfoEvent.RANGE_SELECTION, 0,
				new RangeSelectionEvent(old.getStartCycle(), old.getEndCycle())));
	}

	public ITimeRangeSelection getVisibleRange() {
		return fVisible;
	}

	public void setVisibleRange(ITimeRangeSelection range) {
		fVisible = range;
		fireEvent(new PaneInfoEvent(PaneInfoEvent.VISIBLE_RANGE, 0, null));
	}

	public boolean isShowEvents() {
		return fShowEvents;
	}

	public void setShowEvents(boolean show) {
		// Fires no event, so panes see the change only on their next repaint.
		fShowEvents = show;
	}

	public long[] getSearchResults() {
		return fSearchResults;
	}

	public void setSearchResults(long[] cycles) {
		fSearchResults = cycles;
		fireEvent(new PaneInfoEvent(PaneInfoEvent.SEARCH, 0, null));
	}

	public void addListener(IPaneInfoListener listener) {
		fListeners.add(listener);
	}

	public void removeListener(IPaneInfoListener listener) {
		fListeners.remove(listener);
	}

	public void fireEvent(PaneInfoEvent e) {
		// Listeners run one after another on the caller's thread before this returns.
		for (IPaneInfoListener l : fListeners)
			l.infoChanged(e);
	}
}
