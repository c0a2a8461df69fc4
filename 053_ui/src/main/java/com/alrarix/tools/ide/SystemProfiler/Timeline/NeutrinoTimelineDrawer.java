package com.alrarix.tools.ide.SystemProfiler.Timeline;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceElement;
import com.alrarix.tools.ide.SystemProfiler.core.ITraceEventProvider;
import com.alrarix.tools.ide.SystemProfiler.core.TraceCodes;
import com.alrarix.tools.ide.SystemProfiler.core.TraceEvent;
import com.alrarix.tools.ide.SystemProfiler.core.parser.TraceInterruptElement;
import com.alrarix.tools.ide.SystemProfiler.core.parser.TraceInterruptHandlerElement;
import com.alrarix.tools.ide.SystemProfiler.core.parser.TraceThreadElement;
import com.alrarix.tools.ide.SystemProfiler.core.properties.SystemProfilerProperties;
import com.alrarix.tools.ide.SystemProfiler.ui.panes.SystemProfilerDrawer;
import com.alrarix.tools.ide.SystemProfiler.ui.properties.cpu.CPUProperties;
import com.alrarix.tools.ide.utils.nto.QNXProcessThread;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;

/**
 * The kernel's timeline drawer: a thread's row shows when it ran (in its CPU's colour) and when it
 * was ready (yellow); a process's row when any of its threads ran or was ready; an interrupt's or
 * handler's row when it was active (red).
 */
public class NeutrinoTimelineDrawer extends SystemProfilerDrawer {
	/**
	 * RUNNING and READY equal the trace's thread-state codes 1 and 2; BLOCKED is code 5, neither
	 * of them. ACTIVE shares RUNNING's value but is read only on interrupt rows.
	 */
	static final int RUNNING = 1, READY = 2, BLOCKED = 5, INACTIVE = 0, ACTIVE = 1;

	/** When each element changed state, per trace. */
	static final Map<ITraceEventProvider, Map<ITraceElement, History>> sHistories = new WeakHashMap<ITraceEventProvider, Map<ITraceElement, History>>();

	/**
	 * Three parallel arrays grown together. Entries follow event order, so cycles never decrease,
	 * which the binary search in indexAt needs.
	 */
	static class History {
		long[] cycles = new long[8];
		int[] states = new int[8];
		int[] cpus = new int[8];
		int size;

		void add(long cycle, int state, int cpu) {
			// A repeat of the same state on the same CPU is dropped, so one entry lasts until a
			// real change.
			if (size > 0 && states[size - 1] == state && cpus[size - 1] == cpu)
				return;
			if (size == cycles.length) {
				cycles = java.util.Arrays.copyOf(cycles, size * 2);
				states = java.util.Arrays.copyOf(states, size * 2);
				cpus = java.util.Arrays.copyOf(cpus, size * 2);
			}
			cycles[size] = cycle;
			states[size] = state;
			cpus[size++] = cpu;
		}

		/** The last change at or before the cycle, -1 when none. */
		int indexAt(long cycle) {
			// With equal cycles the last entry wins: cycles {0, 100, 100, 300} at 100 give 2; a
			// cycle before 0 gives -1.
			int lo = 0, hi = size - 1, found = -1;
			while (lo <= hi) {
				int mid = (lo + hi) >>> 1;
				if (cycles[mid] <= cycle) {
					found = mid;
					lo = mid + 1;
				} else {
					hi = mid - 1;
				}
			}
			return found;
		}
	}

	static synchronized Map<ITraceElement, History> histories(ITraceEventProvider provider) {
		Map<ITraceElement, History> map = sHistories.get(provider);
		if (map != null)
			return map;
		map = new HashMap<ITraceElement, History>();
		Map<ITraceElement, Integer> threadState = new HashMap<ITraceElement, Integer>();
		for (Iterator it = provider.iterator(); it.hasNext();) {
			TraceEvent ev = (TraceEvent) it.next();
			ITraceElement owner = ev.getOwner();
			if (owner == null)
				continue;
			if (ev.getClassId() == TraceCodes.CLASS_THREAD && owner instanceof TraceThreadElement
					&& QNXProcessThread.validState(ev.getEventId())) {
				threadState.put(owner, ev.getEventId());
				history(map, owner).add(ev.getCycle(), ev.getEventId(), ev.getCPU());
				// the process runs while a thread runs, is ready while one is ready
				int state = BLOCKED;
				// Threads without a state event yet count as neither running nor ready.
				ITraceElement[] threads = owner.getParent().getChildren();
				for (int i = 0; i < threads.length; i++) {
					Integer s = threadState.get(threads[i]);
					if (s != null && s == RUNNING)
						state = RUNNING;
					else if (s != null && s == READY && state != RUNNING)
						state = READY;
				}
				// A process's entries are recorded on CPU 0, so a running process draws in CPU 0's
				// colour.
				history(map, owner.getParent()).add(ev.getCycle(), state, 0);
			} else if (ev.getClassId() == TraceCodes.CLASS_INTERRUPT) {
				int code = ev.getEventId();
				// Entry and exit count only on interrupts, handler entry and exit only on
				// handlers; other codes and owners add nothing.
				if ((code == 1 || code == 2) && owner instanceof TraceInterruptElement)
					history(map, owner).add(ev.getCycle(), code == 1 ? ACTIVE : INACTIVE, ev.getCPU());
				if ((code == 3 || code == 4) && owner instanceof TraceInterruptHandlerElement)
					history(map, owner).add(ev.getCycle(), code == 3 ? ACTIVE : INACTIVE, ev.getCPU());
			}
		}
		sHistories.put(provider, map);
		return map;
	}

	private static History history(Map<ITraceElement, History> map, ITraceElement element) {
		History h = map.get(element);
		if (h == null)
			map.put(element, h = new History());
		return h;
	}

	protected void drawRow(GC gc, ITraceElement element, Rectangle row, long startCycle, long endCycle) {
		super.drawRow(gc, element, row, startCycle, endCycle);
		// An element without state events has no history and shows only the base row.
		History h = histories(fInfo.getEventProvider()).get(element);
		if (h == null)
			return;
		boolean interrupt = element instanceof TraceInterruptElement || element instanceof TraceInterruptHandlerElement;
		// Starting from the change at or before startCycle fills a state entered before the
		// visible range; -1, no such change, starts at 0.
		for (int i = Math.max(0, h.indexAt(startCycle)); i < h.size && h.cycles[i] <= endCycle; i++) {
			Color color = interrupt ? (h.states[i] == ACTIVE ? system(SWT.COLOR_RED) : null)
					: h.states[i] == RUNNING ? cpuColor(h.cpus[i]) : h.states[i] == READY ? system(SWT.COLOR_YELLOW) : null;
			if (color == null)
				continue;
			// The last state lasts until the end of the trace.
			long to = i + 1 < h.size ? h.cycles[i + 1] : fInfo.getEventProvider().getEndCycle();
			int x0 = cycleToX(Math.max(h.cycles[i], startCycle));
			int x1 = cycleToX(Math.min(to, endCycle));
			gc.setBackground(color);
			// At least one pixel wide, so a brief state stays visible; the row is inset 4 pixels
			// top and bottom.
			gc.fillRectangle(x0, row.y + 4, Math.max(1, x1 - x0), row.height - 8);
		}
	}

	private Color system(int id) {
		return fCanvas.getDisplay().getSystemColor(id);
	}

	private Color cpuColor(int cpu) {
		CPUProperties props = (CPUProperties) SystemProfilerProperties.getProperties(CPUProperties.ID, fInfo.getResource());
		Object rgb = props != null ? props.getCPU(cpu).getPropertyData(CPUProperties.COLOR) : null;
		// Falls back to dark green when the resource has no CPU properties or no RGB for the CPU.
		return rgb instanceof RGB ? new Color((RGB) rgb) : system(SWT.COLOR_DARK_GREEN);
	}
}
