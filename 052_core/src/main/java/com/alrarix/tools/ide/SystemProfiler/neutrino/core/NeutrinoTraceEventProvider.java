package com.alrarix.tools.ide.SystemProfiler.neutrino.core;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceElement;
import com.alrarix.tools.ide.SystemProfiler.core.ITraceEventProvider;
import com.alrarix.tools.ide.SystemProfiler.core.TraceCodes;
import com.alrarix.tools.ide.SystemProfiler.core.TraceEvent;
import com.alrarix.tools.ide.SystemProfiler.core.datainterpreter.ITraceEventNameInterpreter;
import com.alrarix.tools.ide.SystemProfiler.core.datainterpreter.TraceEventNameInterpreter;
import com.alrarix.tools.ide.SystemProfiler.core.datainterpreter.core.DataExtractionManager;
import com.alrarix.tools.ide.SystemProfiler.core.parser.ElementState;
import com.alrarix.tools.ide.SystemProfiler.core.parser.ITraceEventElementAssigner;
import com.alrarix.tools.ide.SystemProfiler.core.parser.SeekBlock;
import com.alrarix.tools.ide.SystemProfiler.core.parser.TraceElementManager;
import com.alrarix.tools.ide.SystemProfiler.core.properties.events.EventPropertiesContainer;
import com.alrarix.tools.ide.SystemProfiler.neutrino.core.parser.NTOTraceEventElementAssigner;
import com.alrarix.tools.ide.utils.nto.QNXProcessThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A kernel trace held in memory, as NTOTraceParser read it.
 */
public class NeutrinoTraceEventProvider implements ITraceEventProvider {
	/** Events between two seek blocks. */
	static final int SEEK_BLOCK_SIZE = 1024;

	final int fCPUCount;
	final long fCyclesPerSecond;
	final List<TraceEvent> fEvents = new ArrayList<TraceEvent>();
	final List<SeekBlock> fSeekBlocks = new ArrayList<SeekBlock>();
	final TraceElementManager fElements;
	final NTOTraceEventElementAssigner fAssigner;
	final EventPropertiesContainer fEventProperties;
	final DataExtractionManager fDataExtraction = new DataExtractionManager(this);

	public NeutrinoTraceEventProvider(int cpuCount, long cyclesPerSecond, NTOTraceEventElementAssigner assigner,
			EventPropertiesContainer eventProperties) {
		fCPUCount = cpuCount;
		fCyclesPerSecond = cyclesPerSecond;
		fAssigner = assigner;
		fElements = assigner.getTraceElementManager();
		fEventProperties = eventProperties;
	}

	/**
	 * Appends an event; the event index is its place in the trace.
	 */
	public TraceEvent addEvent(int classId, int eventId, int cpu, long cycle, ITraceElement owner, int[] data) {
		// The index is the list size before adding. Events must come in cycle order, because
		// getEventByCycle's binary search relies on it.
		TraceEvent ev = new TraceEvent(classId, eventId, cpu, cycle, fEvents.size(), owner, true, data, this);
		fEvents.add(ev);
		return ev;
	}

	/**
	 * Records the seek blocks, once all events and elements are known.
	 */
	public void buildSeekBlocks() {
		// Call again after adding events or elements. Block positions follow getAllElements as it
		// is at this moment.
		fSeekBlocks.clear();
		ITraceElement[] all = fElements.getAllElements();
		Map<ITraceElement, Integer> position = new HashMap<ITraceElement, Integer>();
		for (int i = 0; i < all.length; i++)
			position.put(all[i], i);
		// The state of each element as the scan goes on. Each block takes a copy, so later events
		// do not change it.
		Object[] states = new Object[all.length];
		for (int i = 0; i < fEvents.size(); i++) {
			TraceEvent ev = fEvents.get(i);
			// A block starts at events 0, 1024, 2048 and so on. It is added before this event's
			// own state is applied, so it holds the states just before the event.
			if (i % SEEK_BLOCK_SIZE == 0)
				fSeekBlocks.add(new SeekBlock(i, ev.getCycle(), states.clone()));
			// Only thread events whose code is a valid state change an element's state.
			if (ev.getOwner() != null && ev.getClassId() == TraceCodes.CLASS_THREAD && QNXProcessThread.validState(ev.getEventId()))
				states[position.get(ev.getOwner())] = new ElementState(ev.getEventId());
		}
	}

	public long getStartCycle() {
		// An empty trace reports 0 for both the start and the end.
		return fEvents.isEmpty() ? 0 : fEvents.get(0).getCycle();
	}

	public long getEndCycle() {
		return fEvents.isEmpty() ? 0 : fEvents.get(fEvents.size() - 1).getCycle();
	}

	public int getCPUCount() {
		return fCPUCount;
	}

	public long getEventCount() {
		return fEvents.size();
	}

	public long getCyclesPerSecond() {
		return fCyclesPerSecond;
	}

	public TraceEvent getEventByIndex(long index) {
		return index >= 0 && index < fEvents.size() ? fEvents.get((int) index) : null;
	}

	/**
	 * Returns the event at the cycle, or else the last event before it. A cycle before the first
	 * event gives the first event, and only an empty trace gives null. Of several events at one
	 * cycle, the first is returned.
	 */
	public TraceEvent getEventByCycle(long cycle) {
		if (fEvents.isEmpty())
			return null;
		// first event at or after the cycle
		int lo = 0, hi = fEvents.size();
		while (lo < hi) {
			// The unsigned shift keeps the midpoint right even if lo + hi overflows int.
			int mid = (lo + hi) >>> 1;
			if (fEvents.get(mid).getCycle() < cycle)
				lo = mid + 1;
			else
				hi = mid;
		}
		if (lo < fEvents.size() && (fEvents.get(lo).getCycle() == cycle || lo == 0))
			return fEvents.get(lo);
		return fEvents.get(lo - 1);
	}

	/**
	 * The last block starting at or before the cycle, or null when the cycle precedes the first
	 * block.
	 */
	public SeekBlock getNearestSeekBlock(long cycle) {
		SeekBlock found = null;
		for (SeekBlock block : fSeekBlocks) {
			if (block.getCycle() > cycle)
				break;
			found = block;
		}
		return found;
	}

	public TraceElementManager getTraceElementManager() {
		return fElements;
	}

	public ITraceEventElementAssigner getTraceEventElementAssigner() {
		return fAssigner;
	}

	public Iterator iterator() {
		return fEvents.iterator();
	}

	public EventPropertiesContainer getEventPropertiesContainer() {
		return fEventProperties;
	}

	public ITraceEventNameInterpreter createTraceEventNameInterpreter(EventPropertiesContainer container) {
		return new TraceEventNameInterpreter(container);
	}

	public DataExtractionManager getDataExtractionManager() {
		return fDataExtraction;
	}
}
