/*
 * Gathers the data for the summary views in one pass over the trace. beginLoad sets up the general
 * and timing gatherers and starts the CPU usage cache, nextEvent feeds each event to all three,
 * and finishLoad closes the gathers. finishLoad then runs the function call pass and derives
 * per-CPU idle time and a 100-slice event distribution. Calls must come in the order beginLoad,
 * nextEvent, finishLoad; until finishLoad runs, the function call, idle time and distribution
 * getters return null.
 */
package com.alrarix.tools.ide.SystemProfiler.summary;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceElement;
import com.alrarix.tools.ide.SystemProfiler.core.ITraceEventProvider;
import com.alrarix.tools.ide.SystemProfiler.core.ITraceLoadParticipant;
import com.alrarix.tools.ide.SystemProfiler.core.TraceCodes;
import com.alrarix.tools.ide.SystemProfiler.core.TraceEvent;
import com.alrarix.tools.ide.SystemProfiler.core.TraceUtil;
import com.alrarix.tools.ide.SystemProfiler.core.parser.TraceProcessElement;
import com.alrarix.tools.ide.SystemProfiler.core.parser.TraceThreadElement;
import com.alrarix.tools.ide.SystemProfiler.neutrino.core.CacheProviders.NeutrinoCPUUsageCacheProvider;
import com.alrarix.tools.ide.SystemProfiler.neutrino.core.QNXEventAccessor;
import com.alrarix.tools.ide.SystemProfiler.statistics.general.GeneralStatisticsGatherer;
import com.alrarix.tools.ide.SystemProfiler.summary.functions.FunctionCallSummaryGenerator;
import com.alrarix.tools.ide.SystemProfiler.summary.timing.SystemTimingSummaryGenerator;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Loads the data for all of the views in the summary data view.
 */
public class SummaryDataLoadParticipant implements ITraceLoadParticipant {
	/**
	 * Number of slices for both the event distribution and the CPU usage stride.
	 */
	private static final int NUM_DIVISIONS = 100;
	
	private GeneralStatisticsGatherer generalStatistics;
	private FunctionCallSummaryGenerator functionCallStatistics;
	private SystemTimingSummaryGenerator systemTimingStatistics;
	
	// Used by the summary section
	private long[] idleTime;
	private long maxValue;
	private long[] eventDistribution;
	
	// Used by the CPU Utilization section
	private NeutrinoCPUUsageCacheProvider cpuUsage;

	public void beginLoad(ITraceEventProvider traceEventProvider) {
		generalStatistics = new GeneralStatisticsGatherer();
		generalStatistics.startPerEventGather(traceEventProvider, traceEventProvider.getStartCycle(), traceEventProvider.getEndCycle(), false);
		
		systemTimingStatistics = new SystemTimingSummaryGenerator(traceEventProvider);
		systemTimingStatistics.startPerEventGather();
		
		// Integer division drops the remainder: start 0 and end 1050 give a stride of 10. A trace
		// shorter than 100 cycles gives 0.
		long cycleStride = (traceEventProvider.getEndCycle() - traceEventProvider.getStartCycle()) / NUM_DIVISIONS;
		
		// Get ready to extract the data for the summary data section views
		maxValue = 0; 
		// Starts with every slot at zero; slots that extractMaxValueAndEventDistribution never
		// reaches stay zero.
		eventDistribution = new long[NUM_DIVISIONS];
		
		// Set up the cache provider for the CPU Utilization section
		cpuUsage = new NeutrinoCPUUsageCacheProvider(); 
		QNXEventAccessor accessor = new QNXEventAccessor();
		accessor.initialize(traceEventProvider);
		
		cpuUsage.initialize(accessor, new NullProgressMonitor());
		cpuUsage.setExtraKey(1);
		// Hands the cache the full trace range and the per-slice stride computed above.
		cpuUsage.setExtraData(traceEventProvider.getStartCycle(), traceEventProvider.getEndCycle(), new Long(cycleStride));
		
		// Caching must start here, because nextEvent passes events to the cache from the first
		// event on.
		cpuUsage.startCaching(traceEventProvider.getStartCycle(), traceEventProvider.getEndCycle());
	}

	public void finishLoad(ITraceEventProvider traceEventProvider) {
		// Closes the per-event gather at the end cycle; extractIdleTime reads these statistics, so
		// this must run first.
		generalStatistics.finishPerEventGather(traceEventProvider.getEndCycle());
		systemTimingStatistics.finishPerEventGather();
		// Function call statistics are not built from nextEvent; gather makes its own full pass
		// over the provider's events.
		functionCallStatistics = new FunctionCallSummaryGenerator(traceEventProvider);
		functionCallStatistics.gather(new NullProgressMonitor());
		
		// Extract the data for the summary data section
		extractIdleTime(traceEventProvider);
		extractMaxValueAndEventDistribution(traceEventProvider);
	}

	public void nextEvent(TraceEvent traceEvent) {
		generalStatistics.nextEvent(traceEvent);
		systemTimingStatistics.nextEvent(traceEvent);

		// Events exactly at the trace's end cycle still reach both statistics gatherers but are
		// kept out of the CPU cache.
		if(traceEvent.getCycle() != traceEvent.getEventProvider().getEndCycle() ) {
			// Cache for the CPU Utilization section
			cpuUsage.cacheEvent(traceEvent);
		}
	}

	public GeneralStatisticsGatherer getGeneralStatistics() {
		return generalStatistics;
	}

	public FunctionCallSummaryGenerator getFunctionCallStatistics() {
		return functionCallStatistics;
	}
	
	public SystemTimingSummaryGenerator getSystemTimingStatistics() {
		return systemTimingStatistics;
	}
	
	public long[] getIdleTime() {
		return idleTime;
	}
	
	public NeutrinoCPUUsageCacheProvider getCPUUsage() {
		return cpuUsage;
	}
	
	public long[] getEventDistribution() {
		return eventDistribution;
	}
	
	public long getMaxValue(){
		return maxValue;
	}
	
	// Extracts the idle time for each CPU
	private void extractIdleTime(ITraceEventProvider traceEventProvider) {
		// Selects only event class 4, code 1 statistics
		GeneralStatisticsGatherer.IEventStatisticsFilter runningFilter = new GeneralStatisticsGatherer.IEventStatisticsFilter() {
			// Keeps only statistics whose header has event class 4 and event code 1;
			// extractIdleTime uses the first match as the thread's total.
			public boolean select(GeneralStatisticsGatherer.EventStatistics stats) {
				if(TraceCodes.getEventClass(stats.header)!=4) {
					return false;
				}
				int code=TraceCodes.getEventCode(stats.header);
				if(code!=1) {
					return false;
				}
				return true;
			}		
		};
		
		int size=traceEventProvider.getCPUCount();
		// One slot per CPU, indexed from 0.
		idleTime = new long[size];
		
		// Find the idle threads
		ITraceElement[] idles=new ITraceElement[size];
		ITraceElement[] list=traceEventProvider.getTraceElementManager().getAllElements();
		for(int i=0;i<list.length;i++) {
			if(list[i] instanceof TraceThreadElement) {
				ITraceElement parent=list[i].getParent();
				
				// Only threads whose parent is the process with ID 1 are kept, and thread ID n
				// fills CPU slot n-1. For example, thread 2 fills idles[1], and IDs above the CPU
				// count are ignored.
				if(parent!=null && parent instanceof TraceProcessElement && parent.getID()==1) {
					if(list[i].getID()<=size) {
						idles[list[i].getID()-1]=list[i];
					}
				}
			}
		}

		for (int i = 0; i < idles.length; i++) {
			if(idles[i]==null) {
				idleTime[i]=0;
			}

			GeneralStatisticsGatherer.EventStatistics[] stats=generalStatistics.getElementStatistics(idles[i],runningFilter);	
			
			if(stats==null || stats.length==0) {
				idleTime[i]=0;
			} else {
				// Total duration of the first matching statistic, converted from cycles to
				// nanoseconds.
				idleTime[i]=TraceUtil.cycle2ns(stats[0].stats.getTotalDuration(), traceEventProvider, false);
			}
		}
	}
	
	// Calculate the maximum value and data for the event distribution view
	private void extractMaxValueAndEventDistribution( ITraceEventProvider traceEventProvider ) {
		
		// Uses a fractional slice width so that slices still cover the trace when it is not a
		// multiple of 100 cycles. For example, start 0 and end 250 give a width of 2.5, with slice
		// ends at cycles 2, 5, 7 and 10.
		double cycleSkip=(traceEventProvider.getEndCycle()-traceEventProvider.getStartCycle())/(double)NUM_DIVISIONS;
		
		// An empty or reversed range would give a zero or negative width; 1 keeps the slice ends
		// moving forward.
		if(cycleSkip<=0) {
			cycleSkip=1;
		}
		long currentCycle=traceEventProvider.getStartCycle();
		
		long lastEventIndex=0;
		
		// Stops once a slice end reaches the end cycle, after NUM_DIVISIONS slots, or when no
		// event is found at a slice end.
		for(int i=0;currentCycle<traceEventProvider.getEndCycle();i++) {
			if(i>=eventDistribution.length) {
				break;
			}
			
			currentCycle=traceEventProvider.getStartCycle()+(long)((i+1)*cycleSkip);
			TraceEvent event=traceEventProvider.getEventByCycle(currentCycle);
		
			if(event==null) {
				break;
			}
			
			// Each slot holds the count of events up to the end of its own slice since the previous
			// slice end; slot 0 counts from index 0.
			eventDistribution[i]=event.getIndex()-lastEventIndex;
			
			// The largest slice count, kept for scaling the distribution view.
			if(eventDistribution[i]>maxValue) {
				maxValue=eventDistribution[i];
			}
			
			lastEventIndex=event.getIndex();
		}
	}
}
