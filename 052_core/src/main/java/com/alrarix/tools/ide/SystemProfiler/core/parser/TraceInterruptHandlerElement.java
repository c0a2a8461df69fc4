package com.alrarix.tools.ide.SystemProfiler.core.parser;

/** A handler attached to an interrupt. */
public class TraceInterruptHandlerElement extends TraceElement {
	public TraceInterruptHandlerElement(TraceInterruptElement interrupt, int id, String name) {
		// Becomes a child of the interrupt it is attached to.
		super(id, name, interrupt);
	}
}
