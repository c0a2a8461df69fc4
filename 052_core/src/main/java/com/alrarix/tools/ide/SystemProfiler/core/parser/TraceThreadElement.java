package com.alrarix.tools.ide.SystemProfiler.core.parser;

/** A thread of a process; its ID is the thread id. */
public class TraceThreadElement extends TraceElement {
	public TraceThreadElement(TraceProcessElement process, int tid, String name) {
		super(tid, name, process);
	}

	public TraceProcessElement getProcess() {
		// The parent is always the process given to the constructor, so this cast holds.
		return (TraceProcessElement) getParent();
	}
}
