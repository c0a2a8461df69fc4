package com.alrarix.tools.ide.SystemProfiler.core.filters;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceElement;

public interface ITraceElementFilter {
	/**
	 * True keeps the element in view; false hides it.
	 */
	boolean select(ITraceElement element);
}
