/*
 * Turns a provider's ordered stream of trace events into CPU-time statistics for each trace
 * element. It counts both the time an element ran itself and the time servers ran for it while it
 * was blocked on them. gatherStatistics walks the events once and tracks which counter runs on
 * each CPU. It opens or closes intervals on context switches and on the IPC events that block and
 * release clients. Blocked clients sit on each server's IPCStack, matched through makeID keys and
 * receiverToSenderMap. Results are read afterwards through getElementCPUCounterList and
 * getServerList, which are filled only after a gather.
 */
package com.alrarix.tools.ide.SystemProfiler.statistics.cpu;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceElement;
import com.alrarix.tools.ide.SystemProfiler.core.ITraceEventProvider;
import com.alrarix.tools.ide.SystemProfiler.core.TraceEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class CPUGatherer
{
	ITraceEventProvider fEventProvider;
	/**
	 * Counters left after the last gather, with no-time entries dropped and sorted by name; null
	 * until gatherStatistics has run, and safetyCheck also replaces it during a gather.
	 */
	ArrayList fElementCPUCounterList = null;

	public CPUGatherer(ITraceEventProvider provider){
		fEventProvider = provider;
	}
	
	public ITraceEventProvider getEventProvider(){
		return fEventProvider;
	}
	
	/**
	 * One counter per trace element, shared by every lookup, so comparing counters by identity
	 * matches comparing elements; cleared at the start of each gather.
	 */
	HashMap fTraceElementToElementCPUCounterMap = new HashMap();

	public ElementCPUCounter getElementCPUCounter(ITraceElement element){
		return getElementCPUCounter(element,true);
	}
	
	/**
	 * With create false this returns null for an element not seen since the last clear instead of
	 * adding one, which lets popSender probe siblings without creating counters for them.
	 */
	public ElementCPUCounter getElementCPUCounter(ITraceElement element, boolean create){
		ElementCPUCounter counter = (ElementCPUCounter)fTraceElementToElementCPUCounterMap.get(element);
		if(counter == null && create){
			counter = new ElementCPUCounter(element,fEventProvider.getCPUCount());
			fTraceElementToElementCPUCounterMap.put(element,counter);
		}
		return counter;
	}

	public List getElementCPUCounterList(){
		if(fElementCPUCounterList == null){
			//it hasn't been gathered yet
			return null;
		}
		return (List)fElementCPUCounterList;
	}

	/**
	 * Needs gatherStatistics to have run first, since the list it walks is null until then.
	 */
	public List getServerList(){
		List elementList = getElementCPUCounterList();
		return getServerList(elementList,true);
	}
	
	/**
	 * Collects the distinct server elements that any counter in the collection was blocked on,
	 * then sorts them by full name.
	 */
	protected List getServerList(Collection collection, boolean includeParents){
		ArrayList masterServerList = new ArrayList(0);
		Iterator it = collection.iterator();
		while(it.hasNext()){
			ElementCPUCounter elementCounter = (ElementCPUCounter)it.next();
			List serverList = elementCounter.getServerElementCPUCounters();
			if(serverList != null && ! serverList.isEmpty() ){
				Iterator serverIterator = serverList.iterator();
				while(serverIterator.hasNext()){
					ElementCPUCounter serverCounter = (ElementCPUCounter)serverIterator.next();
					ITraceElement server = serverCounter.getElement();
					if(!masterServerList.contains(server)){
						masterServerList.add(server);
					}
				}
			}
		}
		if(includeParents){
			// a parent shared by two or more servers is added to the list as well
			ArrayList parentList = new ArrayList();
			// The bound is read once, so parents appended here are not checked for parents of
			// their own; servers A and B under P add P once when B is reached, while P's own
			// parent is never considered.
			for(int i=0,len = masterServerList.size();i<len;i++){
				ITraceElement server = (ITraceElement)masterServerList.get(i);
				ITraceElement parent = server.getParent();
				if(parent != null ){
					if(parentList.contains(parent)){
						if(!masterServerList.contains(parent)){
							masterServerList.add(parent);
						}
					}else{
						parentList.add(parent);
					}
				}
			}
		}
		Collections.sort(masterServerList,new ElementCPUComparator());
		return masterServerList;
	}

	
	public void gatherStatistics(IProgressMonitor monitor){
		gatherStatistics(fEventProvider.getStartCycle(),fEventProvider.getEndCycle(),monitor);
	}

	/**
	 * Events must arrive in ascending cycle order, since the loop stops at the first event past
	 * endCycle; events before startCycle still update which counter runs on each CPU and the IPC
	 * stacks, but book no time.
	 */
	public void gatherStatistics(long startCycle, long endCycle, IProgressMonitor monitor){
		
		// Indexed by CPU number, holding the counter currently running there; event CPUs must lie
		// below the provider's CPU count.
		ElementCPUCounter[] elementCPUCounters = new ElementCPUCounter[fEventProvider.getCPUCount()];
		if(monitor == null) monitor = new NullProgressMonitor();
		
		// The range is clamped to the provider's own, so a request of 0..5000 over a trace of
		// 100..4000 becomes 100..4000.
		startCycle = Math.max(startCycle,fEventProvider.getStartCycle());
		endCycle = Math.min(endCycle,fEventProvider.getEndCycle());
		
		fTraceElementToElementCPUCounterMap.clear();
		
		boolean trackTime = false;
		Iterator it = fEventProvider.iterator();
		while(it.hasNext()){
			TraceEvent event = (TraceEvent)it.next();
			if(event == null || event.getOwner() == null ) continue;
			if(event.getCycle() > endCycle ) break;
			// At the first event inside the range, every counter already running opens an interval
			// at startCycle, so time from the range start to that event is counted.
			if(event.getCycle() >= startCycle && ! trackTime){
				trackTime = true;
				markAllRunning(elementCPUCounters,startCycle,true);
			}
			
			// the cycle is used as the time reference
			int cpu = event.getCPU();
			long cycle = event.getCycle();
			switch(event.getClassId()){
				case 2:{
					switch(event.getEventId()){
						case 13:
						case 15:{
							// the server releases the client
							if(trackTime) markIPCTime(event.getOwner(),event.getData(0),cycle,event.getCPU(),false);
							popSender(event.getOwner(),event.getData(0));
							break;
						}
					}
					break;
				}
				case 4:{
					switch(event.getEventId()){
						case 1:{
							// the owner starts running on this cpu, the previous one stops
							if(elementCPUCounters[cpu] != null && trackTime){
								assignElementTime(elementCPUCounters[cpu],cycle,cpu,false);
							}
							// The new counter is recorded even before the range starts, so it is
							// known as running when tracking begins.
							elementCPUCounters[cpu] = getElementCPUCounter(event.getOwner());
							if(trackTime){
								assignElementTime(elementCPUCounters[cpu],cycle,cpu,true);
							}
							break;
						}
						default:{
							break;
						}
					}
					break;
				}
				case 7:{
					switch(event.getEventId()){
						case 0:{
							// Only remembers which client the key belongs to; no time is booked
							// until a matching event with id 2 pushes it onto a server's stack.
							recordSender(event.getOwner(),event.getData(0),event.getData(1));
							break;
						}
						case 2:{
							// The owner is running, so it is first taken off any stack it is
							// blocked on; then the waiting client moves onto the owner's reply
							// stack and starts accumulating the owner's time.
							safetyCheck(event.getOwner());
							pushSender(event.getOwner(),event.getData(0),event.getData(1));
							if(trackTime) markIPCTime(event.getOwner(),event.getData(0),cycle,event.getCPU(),true);
							break;
						}
					}
					break;
				}
			}
		}
		// If no event fell inside the range, whatever was running is timed from startCycle.
		if(!trackTime){
			markAllRunning(elementCPUCounters,startCycle,true);
		}
		// Every interval still open is closed at endCycle, giving the final running counters their
		// time up to the range end.
		markAllRunning(elementCPUCounters,endCycle,false);
		fElementCPUCounterList = new ArrayList(fTraceElementToElementCPUCounterMap.values());
		// remove all things which don't have any time.
		for(it = fElementCPUCounterList.iterator(); it.hasNext(); ){
			ElementCPUCounter counter = (ElementCPUCounter)it.next();
			if(counter.getTotalCPUTime().getTotalDuration() == 0 && counter.getTotalServerCPUTime().getTotalDuration() == 0 ){
				it.remove();
			}
		}
		Collections.sort(fElementCPUCounterList,new ElementCPUComparator());
	}
	
	/**
	 * Removes the given element from every stack it is blocked on, since an element that runs is
	 * not waiting; the snapshot it builds overwrites fElementCPUCounterList, which the end of the
	 * gather rebuilds, and the stack arrays are copies, so removing during the loop leaves the
	 * iteration intact.
	 */
	protected void safetyCheck(ITraceElement element){
		ElementCPUCounter runningElementCounter = getElementCPUCounter(element);
		fElementCPUCounterList = new ArrayList(fTraceElementToElementCPUCounterMap.values());
		Iterator it = fElementCPUCounterList.iterator();
		while(it.hasNext()){
			ElementCPUCounter counter = (ElementCPUCounter)it.next();
			IPCStack stack = counter.getBlockedOnClientStack();
			ElementCPUCounter [] blockedClients = stack.getAllBlocked();
			for(int i = 0;i<blockedClients.length;i++){
				if(blockedClients[i].equals(runningElementCounter)){
					System.out.println("Problem, someone running is on a blocked list");
					stack.remove(runningElementCounter);
				}
			}
		}
	}
	
	/**
	 * Opens or closes an interval at the given cycle for the counter on each CPU that has one,
	 * using the array index as the CPU.
	 */
	protected void markAllRunning(ElementCPUCounter[] elementCPUCounters, long cycle, boolean isStart ){
		for(int i=0;i<elementCPUCounters.length;i++){
			if(elementCPUCounters[i] != null ){
				assignElementTime(elementCPUCounters[i],cycle,i,isStart);
			}
		}
	}

	protected void markAllIPC(long cycle, boolean isStart){
	}

	/**
	 * Clients waiting to be picked up, keyed by makeID of the two event values; an entry lasts
	 * until pushSender consumes it.
	 */
	HashMap receiverToSenderMap = new HashMap();
	
	protected void recordSender(ITraceElement client, int rcvid, int pid){
		Long key = new Long(makeID(rcvid,pid));
		receiverToSenderMap.put(key,client);
	}
		
	/**
	 * Does nothing unless recordSender stored a client under the same key; the client counter then
	 * goes on the server's reply stack under rcvid, replacing any earlier client mapped to that
	 * rcvid.
	 */
	protected void pushSender(ITraceElement server, int rcvid, int pid){
		Long key = new Long(makeID(rcvid,pid));
		ITraceElement client = (ITraceElement)receiverToSenderMap.get(key);
		if(client == null ) return;
		
		receiverToSenderMap.remove(key);
		ElementCPUCounter serverCount = getElementCPUCounter(server);
		IPCStack stack = serverCount.getBlockedOnClientStack();
		if( stack == null ) return;
		ElementCPUCounter clientCount = getElementCPUCounter(client);
		stack.addToReplyStack(clientCount,rcvid);
	}
	
	public void popSender(ITraceElement server, int rcvid){
		// pop for regular parent/child
		ElementCPUCounter serverCount = getElementCPUCounter(server);
		IPCStack stack = serverCount.getBlockedOnClientStack();
		if(stack != null ){
			ITraceElement client = stack.getElementByKey(rcvid);
			if(client != null){
				ElementCPUCounter clientCount = getElementCPUCounter(client);
				stack.remove(clientCount);
				return;
			}
		}
		// if it did not find it, search the server's siblings; this could pick the wrong element up since it takes any element under the parent.
		ITraceElement parent = server.getParent();
		// A server without a parent has no siblings to search, so the call ends with nothing
		// removed.
		ITraceElement [] kids = parent == null ? new ITraceElement[0] : parent.getChildren();
		for(int i=0;i<kids.length;i++){
			if(kids[i].equals(server)) continue; // we did this one... 
			serverCount = getElementCPUCounter(kids[i],false);
			if(serverCount == null ) continue;
			stack = serverCount.getBlockedOnClientStack();
			if(stack != null ){
				ITraceElement client = stack.getElementByKey(rcvid);
				if(client != null){
					ElementCPUCounter clientCount = getElementCPUCounter(client);
					stack.remove(clientCount);
					return;
				}
			}
		}
	}
	
	protected long makeID(int rcvid, int pid){
		// convert the ints to a make a long to include them both..
		long l = (((long)rcvid & ~0L )<<32) | ((long)pid & ~0L);
		return l;
	}
	
	/**
	 * Books the boundary as the counter's own time on this CPU and, through
	 * accumulateToBlockedClients, as indirect time for each client blocked on it, recursively.
	 */
	protected void assignElementTime(ElementCPUCounter counter, long time, int cpu, boolean isStart){
		counter.accumulateDirect(time,cpu,isStart);
		counter.accumulateToBlockedClients(time,cpu,isStart);
	}

	/**
	 * Returns without booking when the server has no client under rcvid; otherwise the client gets
	 * an interval under this server and passes it on to its own blocked clients.
	 */
	protected void markIPCTime(ITraceElement server, int rcvid, long time, int cpu, boolean isStart){
		ElementCPUCounter serverCounter = getElementCPUCounter(server);
		IPCStack stack = serverCounter.getBlockedOnClientStack();
		if( stack == null ) return;
		ITraceElement client = stack.getElementByKey(rcvid);
		if(client == null ) return;
		ElementCPUCounter clientCounter = stack.getElementCPUCounter(client);
		if(clientCounter == null ) return;

		clientCounter.accumulateIndirect(server,time,cpu,isStart);
		clientCounter.accumulateToBlockedClients(time,cpu,isStart);
	}
}
