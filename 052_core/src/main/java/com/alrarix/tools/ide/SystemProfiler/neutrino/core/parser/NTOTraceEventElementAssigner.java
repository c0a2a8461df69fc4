package com.alrarix.tools.ide.SystemProfiler.neutrino.core.parser;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceElement;
import com.alrarix.tools.ide.SystemProfiler.core.parser.ITraceEventElementAssigner;
import com.alrarix.tools.ide.SystemProfiler.core.parser.TraceElement;
import com.alrarix.tools.ide.SystemProfiler.core.parser.TraceElementManager;
import com.alrarix.tools.ide.SystemProfiler.core.parser.TraceInterruptElement;
import com.alrarix.tools.ide.SystemProfiler.core.parser.TraceInterruptHandlerElement;
import com.alrarix.tools.ide.SystemProfiler.core.parser.TraceProcessElement;
import com.alrarix.tools.ide.SystemProfiler.core.parser.TraceThreadElement;

import java.util.HashMap;
import java.util.Map;

/**
 * The processes, threads, interrupts and interrupt handlers of a kernel trace, by their numbers.
 * Owner references: "pid/tid" a thread, "pid" a process, "i<vector>" an interrupt,
 * "i<vector>/<handler>" an interrupt handler, "-" none.
 */
public class NTOTraceEventElementAssigner implements ITraceEventElementAssigner {
	final TraceElementManager fManager = new TraceElementManager();
	/**
	 * Keys are the owner references themselves ("3", "3/2", "i5", "i5/1"), so assign finds a known
	 * owner without parsing. Every element here has also been given to fManager.
	 */
	final Map<String, TraceElement> fElements = new HashMap<String, TraceElement>();

	public TraceElementManager getTraceElementManager() {
		return fManager;
	}

	public TraceProcessElement getProcessElement(int pid) {
		return (TraceProcessElement) fElements.get(Integer.toString(pid));
	}

	/** @return the thread, or null when the trace has no such thread */
	public TraceThreadElement getThreadElement(int pid, int tid) {
		return (TraceThreadElement) fElements.get(pid + "/" + tid);
	}

	/** Declares a process, or renames one already seen. */
	public TraceProcessElement declareProcess(int pid, String name) {
		TraceProcessElement p = getProcessElement(pid);
		if (p == null)
			p = (TraceProcessElement) add(Integer.toString(pid), new TraceProcessElement(pid, name));
		else
			p.setName(name);
		return p;
	}

	public TraceThreadElement declareThread(int pid, int tid, String name) {
		TraceThreadElement t = getThreadElement(pid, tid);
		if (t == null)
			t = (TraceThreadElement) add(pid + "/" + tid, new TraceThreadElement(process(pid), tid, name));
		else
			t.setName(name);
		return t;
	}

	public TraceInterruptElement declareInterrupt(int vector, String name) {
		TraceInterruptElement i = (TraceInterruptElement) fElements.get("i" + vector);
		if (i == null)
			i = (TraceInterruptElement) add("i" + vector, new TraceInterruptElement(vector, name));
		else
			i.setName(name);
		return i;
	}

	/**
	 * Unknown references become new elements with default names; a later declare call renames them
	 * instead of adding a second one. A non-numeric part throws NumberFormatException.
	 */
	public ITraceElement assign(String ref) {
		if ("-".equals(ref))
			return null;
		TraceElement e = fElements.get(ref);
		if (e != null)
			return e;
		// "i5" gives one part and "i5/1" two; parts after the second are not read.
		String[] parts = ref.split("/");
		if (ref.startsWith("i")) {
			int vector = Integer.parseInt(parts[0].substring(1));
			TraceInterruptElement irq = (TraceInterruptElement) fElements.get("i" + vector);
			if (irq == null)
				irq = declareInterrupt(vector, "Interrupt " + vector);
			if (parts.length == 1)
				return irq;
			int handler = Integer.parseInt(parts[1]);
			// Handlers are made only here; the lookup of the whole reference above returns one
			// already made, so each is added once.
			return add(ref, new TraceInterruptHandlerElement(irq, handler, "Handler " + handler));
		}
		int pid = Integer.parseInt(parts[0]);
		if (parts.length == 1)
			return process(pid);
		int tid = Integer.parseInt(parts[1]);
		return declareThread(pid, tid, "Thread " + tid);
	}

	private TraceProcessElement process(int pid) {
		TraceProcessElement p = getProcessElement(pid);
		return p != null ? p : declareProcess(pid, "Process " + pid);
	}

	/**
	 * Callers look the key up first, so each element reaches the manager once.
	 */
	private TraceElement add(String key, TraceElement element) {
		fElements.put(key, element);
		fManager.addElement(element);
		return element;
	}
}
