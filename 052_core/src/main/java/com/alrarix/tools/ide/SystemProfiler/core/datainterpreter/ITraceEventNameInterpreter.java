package com.alrarix.tools.ide.SystemProfiler.core.datainterpreter;

/**
 * Names the events of a trace.
 */
public interface ITraceEventNameInterpreter {
	/**
	 * Gives the display name of the event with this class and code.
	 */
	String getEventString(int eventClass, int eventCode);
}
