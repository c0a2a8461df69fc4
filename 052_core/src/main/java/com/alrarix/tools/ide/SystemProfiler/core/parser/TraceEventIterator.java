package com.alrarix.tools.ide.SystemProfiler.core.parser;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceEventProvider;
import com.alrarix.tools.ide.SystemProfiler.core.TraceEvent;
import com.alrarix.tools.ide.SystemProfiler.core.filters.ITraceElementFilter;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the events of a cycle range, both ends included, whose owner passes an element filter;
 * events without an owner always pass.
 */
public class TraceEventIterator implements Iterator {
	final ITraceEventProvider fProvider;
	final long fEnd;
	final ITraceElementFilter fFilter;
	long fIndex;
	TraceEvent fNext;

	public TraceEventIterator(ITraceEventProvider provider, long startCycle, long endCycle, ITraceElementFilter filter) {
		fProvider = provider;
		fEnd = endCycle;
		fFilter = filter;
		// Gets the event at startCycle, or else the last one before it, or the first event of the
		// trace. An event before startCycle is stepped over, so the lower end stays inclusive.
		TraceEvent ev = provider.getEventByCycle(startCycle);
		fIndex = ev == null ? 0 : ev.getIndex();
		if (ev != null && ev.getCycle() < startCycle)
			fIndex++;
		advance();
	}

	/**
	 * Looks ahead to the next event that passes, so hasNext does no work. Stops at the first event
	 * past the end cycle or at the end of the trace.
	 */
	private void advance() {
		fNext = null;
		TraceEvent ev;
		while ((ev = fProvider.getEventByIndex(fIndex)) != null && ev.getCycle() <= fEnd) {
			fIndex++;
			if (fFilter == null || ev.getOwner() == null || fFilter.select(ev.getOwner())) {
				fNext = ev;
				return;
			}
		}
	}

	public boolean hasNext() {
		return fNext != null;
	}

	public Object next() {
		if (fNext == null)
			throw new NoSuchElementException();
		TraceEvent ev = fNext;
		advance();
		return ev;
	}
}
