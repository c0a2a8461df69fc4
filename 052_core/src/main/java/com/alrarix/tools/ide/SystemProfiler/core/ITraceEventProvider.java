package com.alrarix.tools.ide.SystemProfiler.core;

import com.alrarix.tools.ide.SystemProfiler.core.datainterpreter.ITraceEventNameInterpreter;
import com.alrarix.tools.ide.SystemProfiler.core.datainterpreter.core.DataExtractionManager;
import com.alrarix.tools.ide.SystemProfiler.core.parser.ITraceEventElementAssigner;
import com.alrarix.tools.ide.SystemProfiler.core.parser.SeekBlock;
import com.alrarix.tools.ide.SystemProfiler.core.parser.TraceElementManager;
import com.alrarix.tools.ide.SystemProfiler.core.properties.events.EventPropertiesContainer;

import java.util.Iterator;

/**
 * A loaded trace: its events in cycle order, the elements that own them and its clock.
 */
public interface ITraceEventProvider {
	/** Cycle of the first event, 0 for an empty trace. */
	long getStartCycle();

	/** Cycle of the last event, 0 for an empty trace. */
	long getEndCycle();

	int getCPUCount();

	/**
	 * Events are indexed 0 to getEventCount() - 1.
	 */
	long getEventCount();

	/** The clock rate that converts cycles to time. */
	long getCyclesPerSecond();

	/** @return the event at the index, or null past either end */
	TraceEvent getEventByIndex(long index);

	/**
	 * @return the first event at the cycle, else the last event before it, else (the cycle comes
	 *         before all events) the first event; null for an empty trace
	 */
	TraceEvent getEventByCycle(long cycle);

	/** @return the last seek block starting at or before the cycle, or null */
	SeekBlock getNearestSeekBlock(long cycle);

	TraceElementManager getTraceElementManager();

	ITraceEventElementAssigner getTraceEventElementAssigner();

	/** Iterates the TraceEvents in order. */
	Iterator iterator();

	EventPropertiesContainer getEventPropertiesContainer();

	ITraceEventNameInterpreter createTraceEventNameInterpreter(EventPropertiesContainer container);

	DataExtractionManager getDataExtractionManager();
}
