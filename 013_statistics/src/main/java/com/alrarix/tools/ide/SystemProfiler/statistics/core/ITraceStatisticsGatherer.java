/*
 * Contract for collecting statistics over a trace: across the provider's whole range, over a cycle
 * range, or over a cycle range limited by an element filter.
 */
package com.alrarix.tools.ide.SystemProfiler.statistics.core;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceEventProvider;
import com.alrarix.tools.ide.SystemProfiler.core.filters.ITraceElementFilter;

import org.eclipse.core.runtime.IProgressMonitor;

public interface ITraceStatisticsGatherer {
    void gatherStatistics(ITraceEventProvider trace, IProgressMonitor pm);
    void gatherStatistics(ITraceEventProvider trace, long startcycle, long endcycle, IProgressMonitor pm);
    void gatherStatistics(ITraceEventProvider trace, long startcycle, long endcycle, ITraceElementFilter ef, IProgressMonitor pm);
}
