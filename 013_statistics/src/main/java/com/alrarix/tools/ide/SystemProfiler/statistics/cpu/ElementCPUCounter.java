/*
 * Accumulates CPU time for one trace element: its own running time as one StateCounter per CPU,
 * and time spent by servers while it was blocked on them, kept as a child counter per server. Its
 * IPCStack lists the clients blocked on this element, and each time boundary it receives is
 * forwarded down that chain.
 */
package com.alrarix.tools.ide.SystemProfiler.statistics.cpu;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceElement;

import java.util.ArrayList;
import java.util.List;

public class ElementCPUCounter
{
	int fCPUCount;
	ITraceElement fTraceElement;
	/**
	 * Per-CPU direct time; the array length fixes which CPU indexes are valid.
	 */
	StateCounter [] perCPURunningCounts;
	/**
	 * Child counters, one per server element, whose direct time is time booked on this element's
	 * behalf.
	 */
	ArrayList fServerElementCPUCounters;
	/**
	 * Created lazily by getBlockedOnClientStack; null means no stack has been requested for this
	 * element yet.
	 */
	IPCStack fClients;
	
	public ElementCPUCounter(ITraceElement element, int numCPU){
		fCPUCount = numCPU;
		fTraceElement = element;
		perCPURunningCounts = new StateCounter[fCPUCount];
		for(int i=0;i<fCPUCount;i++) perCPURunningCounts[i] = new StateCounter();
		fServerElementCPUCounters = new ArrayList(0);
	}
	
	public void accumulateDirect(long timestamp, int cpu, boolean isStart){
		perCPURunningCounts[cpu].accumulate(timestamp,isStart);
	}
	
	/**
	 * Finds the child for the server by element equality or creates one with the same CPU count,
	 * so the first interval for a new server both creates and starts it.
	 */
	public void accumulateIndirect(ITraceElement server, long timestamp, int cpu, boolean isStart){
		for(int i = 0; i<fServerElementCPUCounters.size(); i++ ){
			ElementCPUCounter accumulateServer = (ElementCPUCounter)fServerElementCPUCounters.get(i);
			if(accumulateServer.getElement().equals(server)){
				accumulateServer.accumulateDirect(timestamp,cpu,isStart);
				return;
			}
		}
		ElementCPUCounter accumulateServer = new ElementCPUCounter(server,fCPUCount);
		accumulateServer.accumulateDirect(timestamp,cpu,isStart);
		fServerElementCPUCounters.add(accumulateServer);
	}

	/**
	 * Recurses along blocking chains: if A waits on B, which waits on C, C's boundary is booked on
	 * B under C and on A under B, because each level passes its own element as the server.
	 */
	public void accumulateToBlockedClients(long timestamp, int cpu, boolean isStart){
		ITraceElement server = getElement();
		ElementCPUCounter[] blocked = getBlockedOnClients();
		if( blocked == null || blocked.length <= 0 ) return;
		for(int i=0;i<blocked.length;i++){
			blocked[i].accumulateIndirect(server,timestamp,cpu,isStart);
			blocked[i].accumulateToBlockedClients(timestamp,cpu,isStart);
		}
	}

	/**
	 * Drops this counter from its own stack first, so an element never books time to itself and
	 * the recursion cannot call itself directly; an absent stack gives an empty array.
	 */
	public ElementCPUCounter[] getBlockedOnClients(){
		if(fClients == null) return new ElementCPUCounter[0];
		if(fClients.getElementCPUCounter(getElement()) != null ){
			fClients.remove(this);
		}
		ElementCPUCounter [] ret = fClients.getAllBlocked();
		return ret;
	}
	
	public IPCStack getBlockedOnClientStack(){
		if(fClients == null ){
			fClients = new IPCStack(getElement());
		}
		return fClients;
	}

	
	public ITraceElement getElement(){
		return fTraceElement;
	}
	
	public List getServerElementCPUCounters(){
		return fServerElementCPUCounters;
	}

	public ElementCPUCounter getServerCounter(ITraceElement server){
		for(int i = 0; i<fServerElementCPUCounters.size(); i++ ){
			ElementCPUCounter counter = (ElementCPUCounter)fServerElementCPUCounters.get(i);
			if(counter.getElement().equals(server)){
				return counter;
			}
		}
		return null;
	}
	
	/**
	 * Sums the direct time of every child server counter, giving the total time servers ran for
	 * this element.
	 */
	public StateCounter getTotalServerCPUTime(){
		StateCounter master = new StateCounter();
		for(int i = 0; i<fServerElementCPUCounters.size(); i++ ){
			ElementCPUCounter counter = (ElementCPUCounter)fServerElementCPUCounters.get(i);
			master.addStatistics(counter.getTotalCPUTime());
		}
		return master;
	}
	
	public StateCounter getTotalCPUTime(){
		StateCounter master = new StateCounter();
		for(int i=0;i<perCPURunningCounts.length;i++){
			if(perCPURunningCounts[i] != null ){
				master.addStatistics(perCPURunningCounts[i]);
			}
		}
		return master;
	}
	
	/**
	 * Indexes past the CPU count return null rather than a counter.
	 */
	public StateCounter getCPUTime(int cpu){
		return cpu < perCPURunningCounts.length ? perCPURunningCounts[cpu] : null;
	}
	
}
