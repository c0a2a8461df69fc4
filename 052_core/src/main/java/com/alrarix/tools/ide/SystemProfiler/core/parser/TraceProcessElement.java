package com.alrarix.tools.ide.SystemProfiler.core.parser;

/** A process; its ID is the pid. */
public class TraceProcessElement extends TraceElement {
	public TraceProcessElement(int pid, String name) {
		// No parent, so processes are root elements of the tree.
		super(pid, name, null);
	}
}
