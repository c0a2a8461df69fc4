package com.alrarix.tools.ide.SystemProfiler.core.filters;

/**
 * Changes the data of a filter.
 */
public interface ITraceFilterApplier {
	/**
	 * The action values. TraceFilter treats any value other than EXCLUDE as INCLUDE.
	 */
	int INCLUDE = 0;
	int EXCLUDE = 1;

	/**
	 * @param data the items to hide or show again
	 * @param key the kind of the items; "element" for trace elements
	 * @param action EXCLUDE to hide the items, INCLUDE to show them again
	 * @param changeType passed on to those listening for filter changes
	 */
	void adjustFilterData(Object[] data, String key, int action, int changeType);
}
