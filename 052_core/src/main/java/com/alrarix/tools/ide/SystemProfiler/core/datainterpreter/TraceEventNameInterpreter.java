package com.alrarix.tools.ide.SystemProfiler.core.datainterpreter;

import com.alrarix.tools.ide.SystemProfiler.core.TraceCodes;
import com.alrarix.tools.ide.SystemProfiler.core.properties.events.EventPropertiesContainer;

/**
 * Takes the names a trace gave its events from its properties container, and the built-in names
 * for the rest. A kernel call's exit is named after its call.
 */
public class TraceEventNameInterpreter implements ITraceEventNameInterpreter {
	final EventPropertiesContainer fContainer;

	public TraceEventNameInterpreter(EventPropertiesContainer container) {
		fContainer = container;
	}

	public String getEventString(int eventClass, int eventCode) {
		if (eventClass == TraceCodes.CLASS_KERNEL_CALL) {
			String call = getKernelCallName(eventCode);
			// The exit flag is tested on the raw code. The entry and exit of one call therefore
			// share a name and differ only in the suffix.
			return (eventCode & TraceCodes.KERNEL_CALL_EXIT) != 0 ? call + " Exit" : call + " Enter";
		}
		String name = fContainer != null ? fContainer.getEventName(eventClass, eventCode) : null;
		return name != null ? name : TraceCodes.getDefaultEventName(eventClass, eventCode);
	}

	/** The name of the kernel call an entry or exit code belongs to. */
	public String getKernelCallName(int eventCode) {
		// Clears the exit flag so an exit code looks up its entry's name. A name the trace gave
		// wins over the built-in one.
		int call = eventCode & ~TraceCodes.KERNEL_CALL_EXIT;
		String name = fContainer != null ? fContainer.getEventName(TraceCodes.CLASS_KERNEL_CALL, call) : null;
		return name != null ? name : TraceCodes.getDefaultEventName(TraceCodes.CLASS_KERNEL_CALL, call);
	}
}
