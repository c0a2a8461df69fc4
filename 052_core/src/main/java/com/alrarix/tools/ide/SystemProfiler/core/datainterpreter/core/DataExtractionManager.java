package com.alrarix.tools.ide.SystemProfiler.core.datainterpreter.core;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceEventProvider;
import com.alrarix.tools.ide.SystemProfiler.core.TraceCodes;
import com.alrarix.tools.ide.SystemProfiler.core.TraceEvent;
import com.alrarix.tools.ide.SystemProfiler.core.datainterpreter.TraceEventNameInterpreter;

/**
 * Hands out the data extractor for an event. A kernel-call entry has the field "function": the
 * name of the call, a string.
 */
public class DataExtractionManager {
	final ITraceEventProvider fProvider;

	public DataExtractionManager(ITraceEventProvider provider) {
		fProvider = provider;
	}

	public IDataExtractor getDataExtractor(TraceEvent ev) {
		// Decided once per event rather than on every field lookup. An exit code has the flag set
		// and has no function field.
		final boolean kernelEntry = ev.getClassId() == TraceCodes.CLASS_KERNEL_CALL
				&& (ev.getEventId() & TraceCodes.KERNEL_CALL_EXIT) == 0;
		final int code = ev.getEventId();
		return new IDataExtractor() {
			public IDataResult getDataResult(String field, byte[] data, int offset, boolean littleEndian) {
				if ("function".equals(field)) { //$NON-NLS-1$
					if (!kernelEntry)
						return null;
					// Built on each lookup from the provider's current container, so names set
					// after the extractor was made are used.
					TraceEventNameInterpreter names = new TraceEventNameInterpreter(fProvider.getEventPropertiesContainer());
					return result(IDataResult.TYPE_STRING, names.getKernelCallName(code));
				}
				return null;
			}
		};
	}

	static IDataResult result(final int type, final Object data) {
		return new IDataResult() {
			public int getType() {
				return type;
			}

			public Object getData() {
				return data;
			}
		};
	}
}
