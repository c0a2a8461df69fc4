/*
 * Computes the figures for one row of the summary tree for one trace element, using a
 * GeneralStatisticsGatherer: running, ready and blocked time in nanoseconds, plus kernel-call and
 * message counts. Each public query picks an event filter and passes it to getStatistics. That
 * method asks the gatherer for matching statistics, either for the element itself or once per
 * child, and the result is then folded by sumDuration or sumCounts. For process elements the plain
 * time queries match a single negative header, while the Sum variants apply the class-4
 * thread-state filters. The element and gatherer are fixed at construction, and every query
 * recomputes from the gatherer.
 */
package com.alrarix.tools.ide.SystemProfiler.summary.general;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceElement;
import com.alrarix.tools.ide.SystemProfiler.core.ITraceEventProvider;
import com.alrarix.tools.ide.SystemProfiler.core.TraceCodes;
import com.alrarix.tools.ide.SystemProfiler.core.TraceUtil;
import com.alrarix.tools.ide.SystemProfiler.core.parser.TraceProcessElement;
import com.alrarix.tools.ide.SystemProfiler.statistics.core.TraceEventCountStatistic;
import com.alrarix.tools.ide.SystemProfiler.statistics.general.GeneralStatisticsGatherer;
import com.alrarix.tools.ide.utils.nto.QNXKerCalls;
import com.alrarix.tools.ide.utils.nto.QNXProcessThread;

public class ElementSummary {
	/**
	 * The children of this element decide whether the Sum and count queries aggregate per child or
	 * fall back to the element itself.
	 */
	ITraceElement fElement;
	GeneralStatisticsGatherer fGatherer;
	ITraceEventProvider fEventProvider;
	
	// Thread state events (class 4) other than running (1) and ready (2)
	private static GeneralStatisticsGatherer.IEventStatisticsFilter BLOCKED_TIME_FILTER = new GeneralStatisticsGatherer.IEventStatisticsFilter() {
		// validState is checked before the switch, so codes outside the known thread states are
		// never counted as blocked time.
		public boolean select(GeneralStatisticsGatherer.EventStatistics stats) {
			int code = TraceCodes.getEventCode(stats.header);
			if (TraceCodes.getEventClass(stats.header) == 4 && QNXProcessThread.validState(code)) {
				switch (code) {
				case 1:
				case 2:
					return false;
				default:
					return true;
				}
			}
			return false;
		}
	};
	
	// Thread state events (class 4) in the ready state (2)
	private static GeneralStatisticsGatherer.IEventStatisticsFilter READY_TIME_FILTER = new GeneralStatisticsGatherer.IEventStatisticsFilter() {
		public boolean select(GeneralStatisticsGatherer.EventStatistics stats) {
		if (TraceCodes.getEventClass(stats.header) == 4 && 
        TraceCodes.getEventCode(stats.header) == 2) {
          return true;   
	    }			
			return false;
		}
	};
	
	
	// Thread state events (class 4) in the running state (1)
	private static GeneralStatisticsGatherer.IEventStatisticsFilter RUNNING_TIME_FILTER = new GeneralStatisticsGatherer.IEventStatisticsFilter() {
		public boolean select(GeneralStatisticsGatherer.EventStatistics stats) {
			if (TraceCodes.getEventClass(stats.header) == 4 && 
					TraceCodes.getEventCode(stats.header) == 1) {
		          return true;	
			}			
			return false;
		}
	};
	

	public ElementSummary(ITraceElement element, GeneralStatisticsGatherer gatherer) {
		fElement = element;
		fGatherer = gatherer;
		// Cached because sumDuration needs the provider to convert cycle totals to nanoseconds.
		fEventProvider = gatherer.getEventProvider();
	}
	
	public ITraceEventProvider getEventProvider() {
		return fEventProvider;
	}

	public ITraceElement getElement() {
		return fElement;
	}	
	
	/**
	 * Returns one statistic per child when useChildren is set and children exist; otherwise it
	 * returns one statistic per matching entry of the element's own statistics.
	 */
	protected TraceEventCountStatistic[] getStatistics(GeneralStatisticsGatherer.IEventStatisticsFilter filter, boolean useChildren) {
		ITraceElement kids[] = fElement.getChildren();
		// With useChildren set but no children, this falls back to the element's own statistics,
		// so a Sum query on a childless non-process element gives the same figure as its plain
		// query.
		if (useChildren && kids.length > 0) {
			TraceEventCountStatistic traceStats[] = new TraceEventCountStatistic[kids.length];
			for (int i = 0; i < kids.length; i++) {
				GeneralStatisticsGatherer.EventStatistics childStats[] = fGatherer.getElementStatistics(kids[i], filter);	
				// Several matching statistics for one child, such as two different blocked states,
				// are merged into one entry, so slot i always corresponds to kids[i].
				if (childStats.length > 0) {
					traceStats[i] = new TraceEventCountStatistic(childStats[0].stats);
					for (int j = 1; j < childStats.length; j++) {
						traceStats[i].addStatistics(childStats[j].stats);
					}
				} else {
					// An empty statistic keeps the slot non-null, because sumCounts and
					// sumDuration dereference every entry.
					traceStats[i] = new TraceEventCountStatistic();
				}
			}
			return traceStats;
		} else {
			// Here the array length follows the number of matching statistics, not the number of
			// children, and may be zero.
			GeneralStatisticsGatherer.EventStatistics eventStats[] = fGatherer.getElementStatistics(fElement, filter);
			TraceEventCountStatistic traceStats[] = new TraceEventCountStatistic[eventStats.length];
			for (int i = 0; i < eventStats.length; i++) {
				traceStats[i] = eventStats[i].stats;
			}
			return traceStats;
		}
	}
	
	public long getRunningTime() {
			GeneralStatisticsGatherer.IEventStatisticsFilter filter;
		    // Only process elements use a header filter; every other element uses the class-4
		    // running-state filter.
		    if(fElement instanceof TraceProcessElement) {
			    // Processes carry a dedicated running-time header (-3)
			    filter = new GeneralStatisticsGatherer.IEventStatisticsFilter(){
					public boolean select(GeneralStatisticsGatherer.EventStatistics stats) {
						if(-3 == stats.header){
							return true;
						}
						return false;
					}
			    };
		    }else{
		        filter = RUNNING_TIME_FILTER;	
		    }
			// Passing false limits the figure to the element's own statistics, unlike
			// getSumRunningTime.
			TraceEventCountStatistic eventStats[] = getStatistics(filter, false);
			return sumDuration(eventStats);		
	}
	
	/**
	 * For a process this sums its children's class-4 running state instead of reading the -3
	 * header.
	 */
	public long getSumRunningTime() {				
		return sumDuration(getStatistics(RUNNING_TIME_FILTER, true));
	}
	
	public long getReadyTime() {
			GeneralStatisticsGatherer.IEventStatisticsFilter filter;
		    if(fElement instanceof TraceProcessElement) {
			    // Processes carry a dedicated ready-time header (-4)
			    filter = new GeneralStatisticsGatherer.IEventStatisticsFilter(){
					public boolean select(GeneralStatisticsGatherer.EventStatistics stats) {
						if(-4 == stats.header){
							return true;
						}
						return false;
					}
			    };
		    }else{
		        filter = READY_TIME_FILTER;	
		    }
		
			TraceEventCountStatistic eventStats[] = getStatistics(filter, false);
			return sumDuration(eventStats);		
	}
	
	public long getSumReadyTime() {
		return sumDuration(getStatistics(READY_TIME_FILTER, true));
	}
	
	public long getBlockedTime() {
			GeneralStatisticsGatherer.IEventStatisticsFilter filter;
		    if(fElement instanceof TraceProcessElement) {
			    // Processes carry a dedicated blocked-time header (-2)
			    filter = new GeneralStatisticsGatherer.IEventStatisticsFilter(){
					public boolean select(GeneralStatisticsGatherer.EventStatistics stats) {
						if(-2 == stats.header){
							return true;
						}
						return false;
					}
			    };
		    }else{
		        filter = BLOCKED_TIME_FILTER;	
		    }
			TraceEventCountStatistic eventStats[] = getStatistics(filter, false);
			return sumDuration(eventStats);
		
	}
	
	public long getSumBlockedTime() {
		return sumDuration(getStatistics(BLOCKED_TIME_FILTER, true));
	}
	
	/**
	 * Counts class-2 events whose code is a kernel entry.
	 */
	public long getKernelCallCount() {
		GeneralStatisticsGatherer.IEventStatisticsFilter filter = new GeneralStatisticsGatherer.IEventStatisticsFilter() {
			public boolean select(GeneralStatisticsGatherer.EventStatistics stats) {
				int code = TraceCodes.getEventCode(stats.header);
				if (TraceCodes.getEventClass(stats.header) == 2 
						&& QNXKerCalls.isKernelEntry(code)) {
					return true;
				}
				return false;
			}
		};
		// Counted over the children when there are any, so a process row reports its children's
		// kernel entries and a childless element reports its own.
		TraceEventCountStatistic eventStats[] = getStatistics(filter, true);
		return sumCounts(eventStats);
	}

	
	/**
	 * Counts class-7 events except codes 2, 3, 10 and 11, over the children when there are any.
	 */
	public long getIPCCallCount() {
        GeneralStatisticsGatherer.IEventStatisticsFilter filter = new GeneralStatisticsGatherer.IEventStatisticsFilter() {
			public boolean select(GeneralStatisticsGatherer.EventStatistics stats) {
				if(TraceCodes.getEventClass(stats.header) != 7){
					return false;
				}			
				int code = TraceCodes.getEventCode(stats.header);				
				switch (code) {
				case 2:
				case 3:
				case 10:
				case 11:
					return false;
				default:
					return true;
				}
			}
		};
		TraceEventCountStatistic eventStats[] = getStatistics(filter, true);
		return sumCounts(eventStats);
	}
	
	/**
	 * Adds the start-event count of each entry, so an empty array gives 0.
	 */
	protected long sumCounts(TraceEventCountStatistic[] stats) {
		long count = 0;
		for (int i = 0; i < stats.length; i++) {
			count += stats[i].getStartEventCount();
		}
		return count; 
	}
	
	protected long sumDuration(TraceEventCountStatistic[] stats) {
		long duration = 0;
		for (int i = 0; i < stats.length; i++) {
			duration += stats[i].getTotalDuration();
		}
		// Cycle totals are summed first and converted once through the event provider, rather than
		// converting each entry.
		duration = TraceUtil.cycle2ns(duration, fEventProvider, false);
		return duration;
	}
	
}
