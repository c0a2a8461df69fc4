package com.alrarix.tools.ide.SystemProfiler.core.parser;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceElement;

/**
 * Finds the element that owns an event from the owner reference a trace gives, making the element
 * when the trace did not declare it.
 */
public interface ITraceEventElementAssigner {
	/** @return the owner, or null when the reference names none */
	ITraceElement assign(String ownerReference);
}
