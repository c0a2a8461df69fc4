package com.alrarix.tools.ide.SystemProfiler.summary.functions;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceElement;
import com.alrarix.tools.ide.SystemProfiler.core.ITraceEventProvider;
import com.alrarix.tools.ide.SystemProfiler.core.TraceEvent;
import com.alrarix.tools.ide.SystemProfiler.core.TraceProgress;
import com.alrarix.tools.ide.SystemProfiler.core.datainterpreter.core.IDataExtractor;
import com.alrarix.tools.ide.SystemProfiler.core.datainterpreter.core.IDataResult;
import com.alrarix.tools.ide.SystemProfiler.statistics.core.TraceEventCountStatistic;
import com.alrarix.tools.ide.utils.nto.QNXKerCalls;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.IProgressMonitor;

public class FunctionCallSummaryGenerator {	
	ITraceEventProvider fEventProvider;
	/** The function calls of the whole trace that gather builds, one per function. */
	List globalFunctionCallStats = new ArrayList();
	/** Each owner's function calls that gather builds, keyed by the owner's full name. */
	Map ownerFunctionCallStatLists = new HashMap();
	
	/**
	 * Orders by start event count, highest first; the sign of the difference is used so large
	 * counts are not truncated to int.
	 */
	class StatisticCountComparator implements Comparator {
		public int compare(Object arg0, Object arg1) {
			TraceEventCountStatistic stat0=(TraceEventCountStatistic)arg0;
			TraceEventCountStatistic stat1=(TraceEventCountStatistic)arg1;
			long r=stat0.getStartEventCount()-stat1.getStartEventCount();
			return -1*(r==0?0:(r<0?-1:1));
		}
	}
	
	/**
	 * Orders by total duration, highest first, in the same way as the count comparator.
	 */
	class StatisticDurationComparator implements Comparator {
		public int compare(Object arg0, Object arg1) {
			TraceEventCountStatistic stat0=(TraceEventCountStatistic)arg0;
			TraceEventCountStatistic stat1=(TraceEventCountStatistic)arg1;
			long r=stat0.getTotalDuration()-stat1.getTotalDuration();
			return -1*(r==0?0:(r<0?-1:1));
		}
	}
	
	public FunctionCallSummaryGenerator (ITraceEventProvider provider) {
		fEventProvider=provider;
	}
	

	/**
	 * Walks every event once, counting kernel call entries per function globally and per owner,
	 * and logging exits against the owner's last entry.
	 */
	public void gather(IProgressMonitor monitor) {
		ITraceEventProvider provider = fEventProvider;
		TraceProgress tp=new TraceProgress(provider, monitor);
		tp.beginTask("Function mapping calculation");
		
		Iterator it;
		
		// create tree lookup objects: <function,stats> for global function lookup
		TreeMap functionCountMap = new TreeMap();
		
		// stores <process,<function,stats>> for process function lookup
		TreeMap elementFunctionCountMap = new TreeMap();
		
		// stores <element, stats> for tracking start times
		TreeMap lastFunctionStatMap = new TreeMap();
		
		it=provider.iterator();
		while(it.hasNext() ) {
			TraceEvent ev = (TraceEvent)it.next();				
			
			// only handle events of class 2
			if(ev.getClassId() != 2) continue;
			
			// verify we have owner info
			final ITraceElement owner = ev.getOwner();
			if(owner == null) continue;
			String ownerName = owner.getFullName();
			
			// update trace progress monitor
			tp.update(ev);
			
			// Any non-entry event of this class is treated as the exit of the owner's pending
			// call.
			if(QNXKerCalls.isKernelEntry(ev.getEventId()) ) {
				// extract the function name from the entry
		        IDataExtractor extractor = ev.getEventProvider().getDataExtractionManager().getDataExtractor(ev);
		        
				IDataResult result=extractor.getDataResult("function", ev.getDataArray(),0,ev.isLittleEndian() );
				// Only a result of type 1 is read, and its data is cast to a String as the
				// function name.
				if(result!=null && result.getType()==1 ) {
					String functionName = (String)result.getData();		
					if(functionName == null) continue;
					
					// get function statistic record, may be null
					TraceEventCountStatistic statistic =(TraceEventCountStatistic) functionCountMap.get(functionName);
					
					// determine if we must create a function statistic
					if(statistic == null) {
						statistic = new TraceEventCountStatistic();
						functionCountMap.put(functionName, statistic);
					}
					
					// log statistics and store into global function map
					statistic.logEvent(ev.getCycle(), true , false);
										
					// get process sorted list for function statistics, may be null
					TreeMap eFunctionMap = (TreeMap)elementFunctionCountMap.get(ownerName);
					
					// determine if we must create a function statistic map for the element
					if(eFunctionMap == null) {
						eFunctionMap = new TreeMap();
						elementFunctionCountMap.put(ownerName, eFunctionMap);
					}
												
					// get the statistic, may be null
					statistic = (TraceEventCountStatistic)eFunctionMap.get(functionName);
					
					// determine if we must create the statistic
					if(statistic == null) {
						statistic = new TraceEventCountStatistic();
						eFunctionMap.put(functionName, statistic);
					}
					
					// log event statistics
					statistic.logEvent(ev.getCycle(), true, true);
					
					// store in last function map for this owner for subsequent exit event
					lastFunctionStatMap.put(ownerName,statistic);
				}			
			} else {
				// get last function statistic for exit calculations
				TraceEventCountStatistic statistic = (TraceEventCountStatistic)lastFunctionStatMap.get(ownerName);
				// An exit with no pending entry for the owner is ignored.
				if(statistic!=null) {
					statistic.logEvent(ev.getCycle(), false,true);
					// clear out last event for the owner
					lastFunctionStatMap.remove(ownerName);
				}
			}
		} // end main loop
		
		// clean up of the map to release references
		lastFunctionStatMap.clear();
		
		tp.done();
		
		/**
		 * build the function call lists from the collected data
		 */
		
		globalFunctionCallStats = new ArrayList();
		// Keys are owner full names; owners with the same full name share one map entry.
		ownerFunctionCallStatLists = new HashMap();
		
		// global list
		it = functionCountMap.keySet().iterator();
		while(it.hasNext()) {
			String function = (String)it.next();
			TraceEventCountStatistic stat = (TraceEventCountStatistic)functionCountMap.get(function);
			// The owner is null to mark a global entry.
			globalFunctionCallStats.add(new FunctionCall(function, null, stat));
		}
		
		// per-element lists
		it = elementFunctionCountMap.keySet().iterator();
		while(it.hasNext())  {
			String ownerName = (String)it.next();			
			TreeMap eFunctionMap = (TreeMap)elementFunctionCountMap.get(ownerName);
			
			ArrayList statList = new ArrayList();
			ownerFunctionCallStatLists.put(ownerName, statList);
			
			Iterator secondIt = eFunctionMap.keySet().iterator();
			while(secondIt.hasNext()) {
				String function = (String)secondIt.next();				
				TraceEventCountStatistic stat = (TraceEventCountStatistic)eFunctionMap.get(function);
				
				statList.add(new FunctionCall(function, ownerName, stat));
			}		
		}		
	}

	public List getGlobalFunctionCalls() {
		return globalFunctionCallStats;
	}

	public Map getOwnerFunctionCalls() {
		return ownerFunctionCallStatLists;
	}
}
