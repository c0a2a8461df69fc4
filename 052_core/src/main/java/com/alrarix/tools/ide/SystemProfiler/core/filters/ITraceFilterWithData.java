package com.alrarix.tools.ide.SystemProfiler.core.filters;

/**
 * A filter driven by data that its ITraceFilterApplier changes.
 */
public interface ITraceFilterWithData extends ITraceFilter {
}
