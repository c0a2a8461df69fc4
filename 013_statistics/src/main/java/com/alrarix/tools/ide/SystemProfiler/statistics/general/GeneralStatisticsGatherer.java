package com.alrarix.tools.ide.SystemProfiler.statistics.general;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceElement;
import com.alrarix.tools.ide.SystemProfiler.core.ITraceEventProvider;
import com.alrarix.tools.ide.SystemProfiler.core.TraceCodes;
import com.alrarix.tools.ide.SystemProfiler.core.TraceEvent;
import com.alrarix.tools.ide.SystemProfiler.core.TraceProgress;
import com.alrarix.tools.ide.SystemProfiler.core.filters.ITraceFilter;
import com.alrarix.tools.ide.SystemProfiler.core.filters.TraceFilter;
import com.alrarix.tools.ide.SystemProfiler.core.parser.ElementState;
import com.alrarix.tools.ide.SystemProfiler.core.parser.SeekBlock;
import com.alrarix.tools.ide.SystemProfiler.core.parser.TraceProcessElement;
import com.alrarix.tools.ide.SystemProfiler.core.parser.TraceThreadElement;
import com.alrarix.tools.ide.SystemProfiler.statistics.core.TraceEventCountStatistic;
import com.alrarix.tools.ide.utils.nto.QNXProcessThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Class used to gather generic statistics from an ITraceEventProvider
 * Will calculate durations for all scheduling states tracked by the Kernel and record summarized inter event
 * timing
 */
public class GeneralStatisticsGatherer{
	/**
	 * These synthetic headers share the per-element maps with real event headers.
	 * KERNEL_CALLS_HEADER and TOTAL_EVENTS_HEADER are matched as literals in getStatisticSummary,
	 * so their values must not change.
	 */
	public static final int PROCESS_BLOCKED_HEADER=-2;
	public static final int PROCESS_RUNNING_HEADER=-3;
	public static final int PROCESS_READY_HEADER=-4;
	public static final int KERNEL_CALLS_HEADER=-5;
	public static final int TOTAL_EVENTS_HEADER=-6;
	
	/**
	 * For its process, a thread in state class 4 id 1 counts as running and id 2 as ready. Every
	 * other state counts as blocked.
	 */
	private static final int RUNNING_HEADER = TraceCodes.makeEventHeader(4, 1);
	private static final int READY_HEADER = TraceCodes.makeEventHeader(4, 2);
	
	
	/** Selects every statistic that is not one of the synthetic process state headers */
	public static final IEventStatisticsFilter PROCESS_DURATION_STATS_FILTER = new IEventStatisticsFilter(){
		public boolean select(EventStatistics stats) {
			if(stats.header != PROCESS_BLOCKED_HEADER && stats.header != PROCESS_RUNNING_HEADER && stats.header != PROCESS_READY_HEADER){
				return true;
			}
			return false;
		}		
	};
	
	static final int MAX_CPU_COUNT = 4;
	/**
	 * Simple hash map of statistics
	 * we don't even use buckets
	 */
	Map<ITraceElement,Map<Integer,EventStatistics>> fOwnerToArrayListMap;
	Map<ITraceElement,ElementSummaryStatistic> fOwnerToElementStatisticMap;
	Map<Integer, EventStatistics> fMasterEventList;
	
	/**
	 * Threads map to a LastStateTracker and processes to a ProcessLastStateTracker. Values become
	 * null once the states are terminated.
	 */
	Map<ITraceElement,LastStateTracker> fElementStateMap;
	
	/** The ITraceEventProvider currently being processed */
	ITraceEventProvider fEventProvider;
	
	/** The progress monitor in use */
	private IProgressMonitor globalProgressMonitor;

	/** The current filter set in use */
	private ITraceFilter globalTraceFilter;
	
	ITraceElement owner;
	
	/** Will the current process ignore the Idle thread.*/
	private boolean globalIgnoreIdle;
	
	/** The progress tracker for our current processing */
	private TraceProgress globalTraceProgress;
	
	/**
	 * This class is used to keep track of the last processed state for an ITraceElement
	 */
	public class LastStateTracker{
		public int lastStateHeader;
		public long lastStateCycle;
	}
	
	/**
	 * This class is used to keep track of the last processed state for a process, derived from the states of its threads
	 */
	public class ProcessLastStateTracker extends LastStateTracker{
		private int readyChildCount = 0, runningChildCount = 0;
		private ITraceElement element;
		private boolean initialized = false;
		
		public ProcessLastStateTracker(ITraceElement element){
			this.element = element;
		}
		
		/**
		 * Running wins over ready, and a process with neither is blocked. For example, one running
		 * thread and three ready ones give PROCESS_RUNNING_HEADER.
		 */
		private void determineState(){
			if( runningChildCount > 0){
				lastStateHeader = PROCESS_RUNNING_HEADER;
			}else if( readyChildCount > 0 ){
				lastStateHeader = PROCESS_READY_HEADER;
			}else{
				lastStateHeader = PROCESS_BLOCKED_HEADER;
			}
		}
		
		/**
		 * Updates the state of ourselves 
		 * 
		 * NOTE: This method is not effective if we do not know about a threads previous state. In other
		 * words we can not deduce run time for a process after starting log in the middle of its life
		 * @param cycle time of state transition
		 * @param stateHeader The state header specifying how to update our state
		 * @param prevHeader The previous state header for a thread
		 */
		public void updateState(long cycle, int stateHeader, int prevHeader){
			// The counts hold how many threads of this process are running and ready. Each
			// transition adds the new state and removes the previous one.
			int previousHeader = lastStateHeader;
			
			if(RUNNING_HEADER == stateHeader){
				runningChildCount++;
			}else if(READY_HEADER == stateHeader){
				readyChildCount++;
			}
			if( RUNNING_HEADER == prevHeader){
				runningChildCount--;
			}else if(READY_HEADER == prevHeader){
				readyChildCount--;
			}

			determineState();

			// if our state has changed - record the end of the last state and the beginning of the new state
			if(!initialized || lastStateHeader != previousHeader){
				// This only moves when the derived state changes, so it marks when the current
				// process state began.
				lastStateCycle = cycle;
				
				Map<Integer,EventStatistics> ownerStatMap = fOwnerToArrayListMap.get(element);
				if(ownerStatMap == null){
					ownerStatMap = new HashMap<Integer,EventStatistics>();
					fOwnerToArrayListMap.put(element, ownerStatMap);
				}
				
				if(initialized){
					EventStatistics evstats = eventLookup(ownerStatMap, previousHeader);
					evstats.stats.logEvent(cycle, false, true);
				}
				
				EventStatistics evstats = eventLookup(ownerStatMap, lastStateHeader);
				evstats.stats.logEvent(cycle, true, true);
			}
			initialized = true;
		}
	}
	
	public class ElementSummaryStatistic{
		public ITraceElement element;
		public Map<Integer,EventStatistics> durationStats;
		public Map<Integer,EventStatistics> eventStats;
	}
	
	/**
	 * Class that will keep track of statistics for individual events
	 */
	public class EventStatistics{
		public int header;
		public TraceEventCountStatistic stats;
		
		public EventStatistics(int header){
			this.header = header;
			this.stats = new TraceEventCountStatistic();
		}
		
		/**
		 * This overloads rather than overrides Object.equals, so maps and collections never call
		 * it.
		 */
		public boolean equals(int extheader){
			if( extheader == this.header){
				return true;
			}
			return false;
		}
	}
	
	/**
	 * This method is used to begin the gather process. It must be called before we can properly use the
	 * nextEvent() and finishPerEventGather() methods
	 * @param provider The trace event provider that we wish to gather statistics from 
	 * @param startcycle The cycle at which we need to begin gathering
	 * @param endcycle The cycle at which we must stop gathering
	 * @param ignoreIdle Whether or not we should ignore the Idle Thread
	 */
	public void startPerEventGather(ITraceEventProvider provider, long startcycle, long endcycle, boolean ignoreIdle){
		// Fresh maps drop the results of any earlier gather. They must exist before
		// simulateProperStateInitialization fills them.
		fOwnerToArrayListMap = new HashMap<ITraceElement,Map<Integer,EventStatistics>>();
		fOwnerToElementStatisticMap = new HashMap<ITraceElement,ElementSummaryStatistic>();
		fElementStateMap = new HashMap<ITraceElement,LastStateTracker>();
		fMasterEventList = new HashMap<Integer,EventStatistics>();
		fEventProvider = provider;
		
		// A filter or monitor set by gatherStatistics is kept. Otherwise a new TraceFilter and a
		// NullProgressMonitor are used.
		if(globalTraceFilter == null){
			globalTraceFilter = new TraceFilter();
		}
		if(null == globalProgressMonitor){
			globalProgressMonitor = new NullProgressMonitor();	
		}
		globalTraceProgress = new TraceProgress(provider, startcycle, endcycle, globalProgressMonitor);
		globalIgnoreIdle = ignoreIdle;
		
		simulateProperStateInitialization(provider,startcycle);
	}
	
	/**
	 * This method counts an event. To ensure that the correct data is provided startPerEventGather() should have
	 * been called before any events are used with this method. Also finishPerEventGather() should be called
	 * after the final event has been used with this class.
	 * @param ev The next event to be used in statistic gathering
	 */
	public void nextEvent(TraceEvent ev){
		// Events rejected by the filter do not advance the progress tracker.
		if(!globalTraceFilter.select(ev)){
			//Event doesn't match filter
			return;
		}
		// After cancellation every later event is dropped here.
		if(globalTraceProgress.update(ev)){
			return;  // cancelled - we are done
		}
		
		owner = ev.getOwner();
		if(owner != null){		
			if(!globalTraceFilter.select(owner)){
				return;
			}
			if(globalIgnoreIdle == true && isIdleThread(owner)){
				return;
			}
		}
		countEvent(ev);
	}
	
	/**
	 * This method is used to finalize the gather. This will allow a proper organization of the data as well as the
	 * handling of still running threads and so forth. Once this method is called startPerEventGather() must be
	 * called again before nextEvent() can be used
	 * @param endcycle The cycle at which we must stop gathering
	 */
	public void finishPerEventGather(long endcycle){
		// States must be closed first, so their end events are in eventStats before durationStats
		// is built from it.
		simulateProperStateTermination(endcycle);
		
		ITraceElement[] coveredElements = getCoveredElements();
		
		for(int i=0;i<coveredElements.length;i++){
			ElementSummaryStatistic elementSummary = new ElementSummaryStatistic();
			elementSummary.element=coveredElements[i];
			
			// eventStats is the same map held in fOwnerToArrayListMap, and durationStats holds
			// only the entries of it that have a duration.
			elementSummary.eventStats = fOwnerToArrayListMap.get(coveredElements[i]);
			
			elementSummary.durationStats = new HashMap<Integer,EventStatistics>();
			for(EventStatistics eventStatistics: elementSummary.eventStats.values()){
				if(eventStatistics.stats.hasDuration()){
					elementSummary.durationStats.put(new Integer(eventStatistics.header), eventStatistics);
				}
			}
			fOwnerToElementStatisticMap.put(coveredElements[i], elementSummary);
		}
		
		globalProgressMonitor.done();
		
		// Clearing these makes the next startPerEventGather fall back to defaults unless
		// gatherStatistics sets them again.
		globalProgressMonitor = null;
		globalTraceFilter = null;

				
	}
	
	/**
	 * Will gather Statistics information from a provider. This will only include data within
	 * the provider's start/end cycle values
	 * @param provider the provider to use
	 * @param progressMonitor ProgressMonitor to update (can be null)
	 */
	public void gatherStatistics(ITraceEventProvider provider,IProgressMonitor progressMonitor){
		gatherStatistics(provider,provider.getStartCycle(), provider.getEndCycle(),null, false, progressMonitor);
	}
	/**
	 * Will gather Statistics information from a provider. This will only include data within
	 * the given start/end cycle values
	 * @param provider the provider to use
	 * @param startcycle The cycle at which we need to begin gathering
	 * @param endcycle The cycle at which we must stop gathering
	 * @param progressMonitor ProgressMonitor to update (can be null)
	 */
	public void gatherStatistics(ITraceEventProvider provider,long startcycle,long endcycle, IProgressMonitor progressMonitor){
		gatherStatistics(provider,startcycle, endcycle,null, false, progressMonitor);
	}
	
	/**
	 * Will gather Statistics information from a provider. This will only include data within
	 * the given start/end cycle values
	 * @param provider the provider to use
	 * @param startcycle The cycle at which we need to begin gathering
	 * @param endcycle The cycle at which we must stop gathering
	 * @param filter The filter to use on events (can be null)
	 * @param ignoreIdle Whether or not we should exclude the Idle thread
	 * @param progressMonitor ProgressMonitor to update (can be null)
	 */
	public void gatherStatistics(ITraceEventProvider provider,long startcycle,long endcycle, ITraceFilter filter, boolean ignoreIdle, IProgressMonitor progressMonitor ){
		
		globalProgressMonitor = progressMonitor;
		globalTraceFilter = filter;
		
		startPerEventGather(provider, startcycle,endcycle, ignoreIdle);
		
		// Initialization and progress use the caller's range; only the event scan is clamped to
		// the provider's cycles.
		startcycle = Math.max(provider.getStartCycle(), startcycle);
		endcycle = Math.min(provider.getEndCycle(), endcycle);
		
		TraceEvent ev = provider.getEventByCycle(startcycle);		
		if(ev == null){
			return;
		}
		long index = ev.getIndex();
		// An event found before startcycle is skipped so the scan begins inside the range.
		if(ev.getCycle() < startcycle){
			index++;
		}
		globalTraceProgress.beginTask("Gathering General Statistics");
		// endcycle is inclusive.
		for(;((ev = provider.getEventByIndex(index++)) != null) && (ev.getCycle() <= endcycle);){
			nextEvent(ev);
		}
		finishPerEventGather(endcycle);
	}
		
	private boolean isIdleThread(ITraceElement owner){
		if( owner instanceof TraceThreadElement ){
			TraceThreadElement thread = (TraceThreadElement)owner;
			// With 4 CPUs, threads 1 to 4 of process 1 are treated as idle.
			if(thread.getProcess().getID() == 1){ // Thread belongs to kernel process
				if(thread.getID() <= fEventProvider.getCPUCount()){ //Thread ID does not exceed the CPU count
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Performs a simple search for an event by header in a HashMap, adding a new entry if none exists
	 * @param map The HashMap to search
	 * @param header The header to search for
	 * @return The EventStatistics object representing the passed in header
	 */
	private EventStatistics eventLookup(Map<Integer,EventStatistics> map, int header){
		EventStatistics result = map.get(header);
		if( result == null){
			result = new EventStatistics(header);
			map.put(header, result);
		}
		return result;
	}
	
	/**
	 * This method will grab the completed event and add its data to all the other
	 * data we have
	 * @param ev Next Event in the list
	 */
	protected void countEvent(TraceEvent ev){
		ITraceElement owner = ev.getOwner();
		
		if(fMasterEventList == null){
			fMasterEventList = new HashMap<Integer,EventStatistics>();
		}
		
		// If there's no owner, just put the event in the master list
		Map<Integer,EventStatistics> ownerStatMap;
		if(owner == null){
			ownerStatMap = fMasterEventList;
		}else{
			ownerStatMap = fOwnerToArrayListMap.get(owner);
			if( ownerStatMap == null){
				ownerStatMap = new HashMap<Integer,EventStatistics>();
				fOwnerToArrayListMap.put(owner, ownerStatMap);
			}
		}
		
		// By default we want to log global events
		boolean logGlobalEvent = true;
		
		EventStatistics evstats;
		boolean start = true;
		boolean duration = false;
		
		//For most events this will be used
		int newheader = TraceCodes.makeEventHeader(ev.getClassId(), ev.getEventId());
		
		switch(ev.getClassId()){
			case 2:
				// Event ids above 128 are folded onto the matching id below 128
				if(ev.getEventId() > 128){
					start = false;
					duration = false;
					newheader = TraceCodes.makeEventHeader(ev.getClassId(),ev.getEventId() % 128);
				}
				break;
				
			case 3:
				// Other class 3 ids keep the defaults: a start without a duration.
				switch (ev.getEventId()) {
					// Events 1 and 3 start a duration
					case 1:
					case 3:
						start = true;
						duration = true;
						break;
					// Event 2 ends the duration started by event 1
					case 2:
						start = false;
						duration = true;
						// Sharing the header of event 1 pairs this end with that start in one
						// statistic.
						newheader = TraceCodes.makeEventHeader(ev.getClassId(),1);
						break;
					// Event 4 ends the duration started by event 3
					case 4:
						start = false;
						duration = true;
						newheader = TraceCodes.makeEventHeader(ev.getClassId(),3);
						break;
				}
				break;
			case 4:
				if(owner != null && QNXProcessThread.validState(ev.getEventId())){
					
					LastStateTracker tracker = fElementStateMap.get(owner);
					ProcessLastStateTracker processTracker = null;
					
					// find or create the tracker of the owning process
					ITraceElement parent = owner.getParent();
					if(parent instanceof TraceProcessElement){
						// Process keys in fElementStateMap must only ever hold a
						// ProcessLastStateTracker, or this cast fails.
						processTracker = (ProcessLastStateTracker) fElementStateMap.get(parent);
						if(processTracker == null){
							processTracker = new ProcessLastStateTracker(parent);
							fElementStateMap.put(parent, processTracker);
						}
					}

					// the global list gets each state's whole interval when it closes instead of this event
					logGlobalEvent = false;
					// the new state starts a duration for this thread
					duration = true;

					// Close the previous state of this thread
					if(tracker != null){
						
						// The thread's own list only gets the end of the old state here. Its start
						// was logged when that state's event went through the final logging below
						// with duration set.
						evstats = eventLookup(ownerStatMap, tracker.lastStateHeader);
						evstats.stats.logEvent(ev.getCycle(), false, true);
						
						// The global list gets the closed state as one start/end pair logged back
						// to back. For example, a state entered at cycle 100 and left at 250 adds
						// one 150-cycle interval.
						evstats = eventLookup(fMasterEventList, tracker.lastStateHeader);
						evstats.stats.logEvent(tracker.lastStateCycle, true, true);
						evstats.stats.logEvent(ev.getCycle(), false, true);	
					}
					
					if(tracker == null){
						tracker = new LastStateTracker();									
					}
					
					//replace the previous state formation with the new one
					int previousState = tracker.lastStateHeader;
					tracker.lastStateHeader = TraceCodes.makeEventHeader(ev.getClassId(),ev.getEventId());
					tracker.lastStateCycle = ev.getCycle();	
					fElementStateMap.put(ev.getOwner(), tracker);
										
					// Update the state of the owning process
					processTracker.updateState(tracker.lastStateCycle,tracker.lastStateHeader, previousState);
				}
				break;
		}
		
		/**
		 * Log this event into the proper lists
		 */
		evstats = eventLookup(ownerStatMap, newheader);
		evstats.stats.logEvent(ev.getCycle(), start, duration);
		if(logGlobalEvent == true && owner != null){
			evstats = eventLookup(fMasterEventList, newheader);
			evstats.stats.logEvent(ev.getCycle(), start, duration);
		}			
	}
	
	/**
	 * This method is used to simulate the correct state initialization process that should occur for a thread. This is a necessary operation
	 * as the first state is a special set of state events that must be simulated in order to ensure correct parsing of state data. Since
	 * non-state events can arrive first any state change events that arrive in this fashion must be read and simulated before the start index
	 * in order to get a clear picture of the state of each running thread. Not doing this will result in a corrupted time line and wrong values
	 * for each thread. This method is invoked internally upon calling startPerEventGather()
	 * @param provider The provider to parse
	 * @param initCycle The cycle to parse up to in order to load the last state values (required where we choose to use SeekBlocks as our initial marker)
	 */
	protected void simulateProperStateInitialization(ITraceEventProvider provider, long initCycle){	
		// Starting at the provider's first cycle leaves no earlier state to load, so threads get
		// trackers only when their first state event arrives.
		if(provider.getStartCycle() == initCycle){
			return;
		}
		Map<ITraceElement,Integer> localState = new HashMap<ITraceElement,Integer>();
		SeekBlock block = provider.getNearestSeekBlock(initCycle);
		long startIndex;
		
		if(block != null){
			startIndex = block.getEventIndex();
			Object[] states = block.getStateObject();
			ITraceElement[] allElements = provider.getTraceElementManager().getAllElements(); //a list of all elements
			// The seek block's states run parallel to getAllElements by index. Entries beyond the
			// shorter array are ignored.
			int minSize = Math.min(allElements.length, states.length); //set min size to prevent array exceptions
			for(int i=0;i<minSize;i++){
				try{
					ElementState state = (ElementState)states[i];
					if(state != null){ 
						localState.put(allElements[i], new Integer(state.getState()));
					}
				}catch(Exception e){
					//don't kill the initialization process if one element is just bad (bad state)
				}
			}
		}else{
			startIndex =  0;
		}
		TraceEvent ev;
		// State events between the seek block and initCycle overwrite the block's states, so each
		// thread ends with its last state before initCycle. Without a block the scan starts at
		// index 0.
		while((ev = provider.getEventByIndex(startIndex++)) != null && ev.getCycle() < initCycle){
			if(ev.getOwner() != null && ev.getClassId() == 4 && QNXProcessThread.validState(ev.getEventId())){
				localState.put(ev.getOwner(), new Integer(ev.getEventId()));
			}
		}
		if(fMasterEventList == null){
			fMasterEventList = new HashMap<Integer,EventStatistics>();
		}
		
		Iterator ownerIterator = localState.keySet().iterator();
		
		/**
		 *  Begin parsing events
		 */
		while(ownerIterator.hasNext()){
			ITraceElement owner = (ITraceElement)ownerIterator.next();
			if(owner != null && globalTraceFilter.select(owner) && owner instanceof TraceThreadElement){
				if(globalIgnoreIdle == true && isIdleThread(owner)){
					continue;
				}
				Integer state = (Integer)localState.get(owner);
				// The stored value is an event id, so the header is rebuilt with class 4 to match
				// the headers countEvent makes.
				int newheader = TraceCodes.makeEventHeader(4,state.intValue());
				//Initialize to new state
				LastStateTracker tracker = new LastStateTracker();
				tracker.lastStateHeader = newheader;
				// The state is opened at initCycle, so time before the gather range is never
				// counted.
				tracker.lastStateCycle = initCycle;
				fElementStateMap.put(owner, tracker);
				
				// Map of eventid-statistics
				Map<Integer,EventStatistics> ownerStatMap = fOwnerToArrayListMap.get(owner);
				if(ownerStatMap == null){
					ownerStatMap = new HashMap<Integer,EventStatistics>();
					fOwnerToArrayListMap.put(owner, ownerStatMap);
				}
				
				/**
				 * Log this event into the proper lists
				 */
				EventStatistics evstats = eventLookup(ownerStatMap, newheader);
				// Only the thread's own list gets a start here. The global list receives the
				// interval from initCycle when the state closes.
				evstats.stats.logEvent(initCycle, true, true);
				
				// Parse compound elements
				ITraceElement parent = owner.getParent(); 
				if(parent instanceof TraceProcessElement){
					ProcessLastStateTracker processTracker = (ProcessLastStateTracker) fElementStateMap.get(parent);
					if(processTracker == null){
						processTracker = new ProcessLastStateTracker(parent);
						fElementStateMap.put(parent, processTracker);
					}
					// 0 as the previous header only adds this thread to the process counts.
					processTracker.updateState(initCycle, newheader,0); //Initialize State!
				}
				
			}
		}	
	}
	
	/**
	 * This method is used to terminate the necessary set of running events for each thread. All terminations
	 * will be set at the provided terminationCycle. This method is invoked from finishPerEventGather()
	 * @param terminationCycle The cycle to terminate all remaining states at
	 */
	protected void simulateProperStateTermination(long terminationCycle){
		for( ITraceElement owner : fElementStateMap.keySet() ){		
			Map<Integer,EventStatistics> ownerList = fOwnerToArrayListMap.get(owner);
			if(ownerList == null){
				continue;
			}
			LastStateTracker tracker = fElementStateMap.get(owner);
			if(tracker == null){
				continue;
			}

			EventStatistics evstats = eventLookup(ownerList, tracker.lastStateHeader);
			evstats.stats.logEvent(terminationCycle, false, true);
		
			// Process state durations are derived from their threads, so they are kept only in the
			// process's own list and never reach the global list.
			if(PROCESS_DURATION_STATS_FILTER.select(evstats)){
				evstats = eventLookup(fMasterEventList, tracker.lastStateHeader);
				evstats.stats.logEvent(tracker.lastStateCycle, true, true);
				evstats.stats.logEvent(terminationCycle, false, true);
			}
			
			// Entries are set to null rather than removed, because removing during the keySet loop
			// would throw ConcurrentModificationException. Replacing the value of an existing key
			// is not a structural change. A second call then skips every owner.
			fElementStateMap.put(owner, null);
		}	
	}
	
	/*
	 * Will convert a Collection of EventStatistics into one. If the eventClass is -1 than all statistics except the process
	 * state ones are summed, otherwise the events of the given class are
	 */

	private EventStatistics accumulateEventStatistics(Collection<EventStatistics> stats, int eventClass){
		EventStatistics summedStatistics = new EventStatistics(-1);
		for(EventStatistics stat: stats){
			// With -1 the process state headers are excluded; otherwise only headers of that class
			// are summed.
			if(	(eventClass == -1 && PROCESS_DURATION_STATS_FILTER.select(stat)) ||
				(eventClass == TraceCodes.getEventClass(stat.header))){		//Extract class
				summedStatistics.stats.addStatistics(stat.stats);
			}
		}
		return summedStatistics;
	}
	
	/**
	 * Will return the ITraceEventProvider instance currently being processed
	 * @return the current ITraceEventProvider that is being tracked
	 */
	public ITraceEventProvider getEventProvider(){
		return fEventProvider;
	}
	
	/**
	 * Will return the Global statistics after being filtered
	 * @param filter
	 * @return EventStatistics
	 */
	public EventStatistics[] getGlobalStatistics(IEventStatisticsFilter filter){
		if( fMasterEventList == null){
			return new EventStatistics[0];
		}
		return extractStatistics( fMasterEventList.values(), filter );
	}
	/**
	 * Used to get a filtered set of Event statistics for a specific trace object. If the trace object is not found than
	 * it will return an empty EventStatistics array.
	 * @param element The ITraceElement to extract from
	 * @param filter The filter criteria
	 * @return EventStatistics[]
	 */
	public EventStatistics[] getElementStatistics(ITraceElement element,IEventStatisticsFilter filter){
		Map<Integer,EventStatistics> list;
		if(fOwnerToArrayListMap != null && (list = fOwnerToArrayListMap.get(element)) != null){
			return extractStatistics(list.values(), filter);
		}
		return new EventStatistics[0];
	}
	private EventStatistics[] extractStatistics(Collection<EventStatistics> stats, IEventStatisticsFilter filter){
		if( filter == null){
			return stats.toArray(new EventStatistics[0]);
		}else{
			List<EventStatistics> shortList = new ArrayList<EventStatistics>();
			for(EventStatistics stat: stats){
				if(filter.select(stat)== true){
					shortList.add(stat);
				}
			}
			return (EventStatistics[]) shortList.toArray(new EventStatistics[0]);
		}
	}
	/**
	 * Will return a set of EventStatistics for the given set of ITraceElements
	 * @param elements The elements to extract statistics for 
	 * @param filter The desired filter
	 * @param includeChildren Whether or not we should include child elements (threads)
	 * @return EventStatistics[]
	 */
	public EventStatistics[] getElementStatistics(Set<? extends ITraceElement> elements,IEventStatisticsFilter filter, boolean includeChildren){	
		
		if(fOwnerToArrayListMap == null){
			return new EventStatistics[0];
		}
		
		// Stats are merged into new per-header EventStatistics, so the stored per-element
		// statistics are not modified.
		Map<Integer,EventStatistics> combinedStats = new HashMap<Integer,EventStatistics>();

		Iterator<? extends ITraceElement> iterator = elements.iterator();
		while(iterator.hasNext()){		
			ITraceElement element = ((ITraceElement)iterator.next());
			Map<Integer,EventStatistics> elementStats = fOwnerToArrayListMap.get(element);
			if(elementStats == null){
				continue;
			}
			Iterator<EventStatistics> statIterator = elementStats.values().iterator();
			while(statIterator.hasNext()){
				EventStatistics elementStat = (EventStatistics)statIterator.next();
				if(filter == null || filter.select(elementStat)){
					EventStatistics combinedStat = eventLookup(combinedStats, elementStat.header);
					combinedStat.stats.addStatistics(elementStat.stats);
				}
			}
			if(includeChildren){
				ITraceElement[] children = element.getChildren();
				for(int i=0;i<children.length;i++){
					// A child that is also in the set was already added by the outer loop, so it
					// is skipped here. Only direct children are included, and their process state
					// entries are left out.
					if(elements.contains(children[i]) == false){
						elementStats = fOwnerToArrayListMap.get(children[i]);
						if(elementStats == null){
							continue;
						}
						statIterator = elementStats.values().iterator();
						while(statIterator.hasNext()){
							EventStatistics elementStat = (EventStatistics)statIterator.next();
							if( (filter == null || filter.select(elementStat)) &&
								PROCESS_DURATION_STATS_FILTER.select(elementStat)){
								
								EventStatistics combinedStat = eventLookup(combinedStats, elementStat.header);
								combinedStat.stats.addStatistics(elementStat.stats);
							}
							
						}
						
					}
				}
			}
		}
		
		EventStatistics[] result = (EventStatistics[])combinedStats.values().toArray(new EventStatistics[0]);
		
		return result;
	}
	/**
	 * Will return an EventStatistic object which is a sum of the child statistics. This call must be made after
	 * finishPerEventGather()
	 * @param header The Event header to query
	 * @param element The TraceElement to query
	 * @param includekids Whether or not we should incorporate child statistics
	 * @return EventStatistics
	 */
	public EventStatistics getStatisticSummary(int header, ITraceElement element , boolean includekids ){
		
		// Between startPerEventGather and finishPerEventGather the summary map is empty, so the
		// result is an empty sum.
		if(fOwnerToElementStatisticMap == null){
			return null;
		}
		int i;

		//so we don't have to recursively call the function
		List<ITraceElement> allElements = new ArrayList<ITraceElement>();
		
		allElements.add(element);
		
		//traverse the tree as an array to grab the kids 
		if(includekids && PROCESS_DURATION_STATS_FILTER.select(new EventStatistics(header))){
			ITraceElement el;
			ITraceElement[] kids;
			for(i=0;i<allElements.size();i++){
				el = allElements.get(i);
				kids = el.getChildren();
				if(kids.length > 0){
					// Inserting each element's children right after it gives a depth-first order
					// without recursion. For example, [P] becomes [P, T1, T2], and T1's children
					// then follow T1.
					allElements.addAll(i+1, Arrays.asList(kids));
				}
			}
		}
		
		EventStatistics sumstats = new EventStatistics(header);

		for(i=0;i<allElements.size();i++){
			EventStatistics tempstats = null;
			ElementSummaryStatistic summary = fOwnerToElementStatisticMap.get(allElements.get(i));
			if(summary == null){
				continue;
			}
			// These literals must stay equal to TOTAL_EVENTS_HEADER and KERNEL_CALLS_HEADER. -6
			// sums every statistic except the process states, and -5 sums the class 2 events.
			if(-6 == header){ 
				tempstats = accumulateEventStatistics(summary.eventStats.values(), -1);
			}else if(-5 == header){
				tempstats = accumulateEventStatistics(summary.eventStats.values(), 2);
			}else{
				// eventLookup inserts an empty entry when the header is missing, so a query adds
				// it to the element's map, which is the same map held in fOwnerToArrayListMap.
				tempstats = eventLookup(summary.eventStats, sumstats.header);
			}
			if(tempstats != null){
				sumstats.stats.addStatistics(tempstats.stats);
			}
		}		
		
		return sumstats;
	}
	/**
	 * Will return an array of ITraceElements that took part in the creation of this Statistics instance. This call must be made after
	 * finishPerEventGather()
	 * @return ITraceElements[] 
	 */
	public ITraceElement[] getCoveredElements(){
		if(fOwnerToArrayListMap == null){
			// Ownerless events are kept only in fMasterEventList, so they never appear here.
			return new ITraceElement[0];
		}else{
			return fOwnerToArrayListMap.keySet().toArray(new ITraceElement[0]);
		}
	}
	/**
	 * Simple filter interface
	 */
	public interface IEventStatisticsFilter{
		public boolean select(EventStatistics stats);
	}
}
