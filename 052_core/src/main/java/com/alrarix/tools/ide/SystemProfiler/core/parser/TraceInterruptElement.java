package com.alrarix.tools.ide.SystemProfiler.core.parser;

/** An interrupt; its ID is the vector. */
public class TraceInterruptElement extends TraceElement {
	public TraceInterruptElement(int vector, String name) {
		// No parent, so interrupts are root elements and their handlers hang under them.
		super(vector, name, null);
	}
}
