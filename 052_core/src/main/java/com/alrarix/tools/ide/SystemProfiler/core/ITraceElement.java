package com.alrarix.tools.ide.SystemProfiler.core;

/**
 * An owner of trace events: a process, a thread, an interrupt or an interrupt handler.
 */
public interface ITraceElement {
	int getID();

	String getName();

	/** The name qualified by the names of the parents, e.g. "server Thread 2". */
	String getFullName();

	/**
	 * Also changes the full names of its children, which are built from the names of their
	 * parents.
	 */
	void setName(String name);

	ITraceElement getParent();

	/** Never null. */
	ITraceElement[] getChildren();
}
