package com.alrarix.tools.ide.SystemProfiler.core.parser;

/**
 * A point to start reading a trace from: the index of an event and the state of every element
 * just before it, in the order of TraceElementManager.getAllElements (null where unknown).
 */
public class SeekBlock {
	final long fEventIndex;
	final long fCycle;
	/**
	 * Indexed by position in getAllElements at the time the block was built. A null entry means no
	 * state had been seen yet.
	 */
	final Object[] fStates;

	public SeekBlock(long eventIndex, long cycle, Object[] states) {
		fEventIndex = eventIndex;
		fCycle = cycle;
		fStates = states;
	}

	public long getEventIndex() {
		return fEventIndex;
	}

	public long getCycle() {
		return fCycle;
	}

	public Object[] getStateObject() {
		return fStates;
	}
}
