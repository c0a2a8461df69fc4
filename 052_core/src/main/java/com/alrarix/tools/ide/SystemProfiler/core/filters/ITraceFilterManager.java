package com.alrarix.tools.ide.SystemProfiler.core.filters;

/**
 * Keeps trace filters; a filter and the applier that changes it form a definition.
 */
public interface ITraceFilterManager {

	/**
	 * Pairs a filter with the applier that changes its data. Both are fixed once the definition is
	 * made.
	 */
	class TraceFilterDefinition {
		final ITraceFilterWithData fFilter;
		final ITraceFilterApplier fApplier;

		public TraceFilterDefinition(ITraceFilterWithData filter, ITraceFilterApplier applier) {
			fFilter = filter;
			fApplier = applier;
		}

		public ITraceFilterWithData getFilter() {
			return fFilter;
		}

		public ITraceFilterApplier getFilterApplier() {
			return fApplier;
		}
	}
}
