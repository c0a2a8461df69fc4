/*
 * Tracks the clients blocked on one server in a send list and a reply list of counters, plus a map
 * from integer key to client element used to find a client by rcvid. Adding a counter to either
 * list first takes it off both, so a counter added through these methods appears at most once
 * across them.
 */
package com.alrarix.tools.ide.SystemProfiler.statistics.cpu;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceElement;

import java.util.ArrayList;
import java.util.HashMap;

public class IPCStack
{
	ITraceElement fServerElement;
	ArrayList fSendBlockedList;
	ArrayList fReplyBlockedList;
	HashMap fKeyElementMap;
	
	public IPCStack(ITraceElement server){
		fServerElement = server;
		fSendBlockedList = new ArrayList(1);
		fReplyBlockedList = new ArrayList(1);
		fKeyElementMap = new HashMap();
	}
	
	/**
	 * A second add of the same counter moves it to the end and prints a warning; the map entry for
	 * the key is overwritten.
	 */
	public void addToSendStack(ElementCPUCounter elementCounter, int key){
		fReplyBlockedList.remove(elementCounter);
		if(fSendBlockedList.remove(elementCounter)) System.out.println("Element on send stack already, stats may be skewed");
		fSendBlockedList.add(elementCounter);
		fKeyElementMap.put(new Integer(key),elementCounter.getElement());
	}
	
	/**
	 * Same as addToSendStack but for the reply list, which is the list pushSender fills.
	 */
	public void addToReplyStack(ElementCPUCounter elementCounter, int key){
		fSendBlockedList.remove(elementCounter);
		if(fReplyBlockedList.remove(elementCounter)) System.out.println("Element on reply stack already, stats may be skewed");
		fReplyBlockedList.add(elementCounter);
		fKeyElementMap.put(new Integer(key),elementCounter.getElement());
	}

	/**
	 * Removes the counter from both lists and every key that maps to its element; the keys are
	 * copied first so the map can change while they are visited.
	 */
	public void remove(ElementCPUCounter elementCounter){
		ITraceElement targetElement = elementCounter.getElement();
		fSendBlockedList.remove(elementCounter);
		fReplyBlockedList.remove(elementCounter);
		Object [] keys = fKeyElementMap.keySet().toArray();
		
		for(int i=0;i<keys.length;i++){
			Object o = fKeyElementMap.get(keys[i]);
			if(o!= null && o.equals(targetElement)){
				fKeyElementMap.remove(keys[i]);
			}
		}
	}
	
	public ITraceElement getElementByKey(int rcvid){
		return (ITraceElement)fKeyElementMap.get(new Integer(rcvid));
	}

	/**
	 * Searches the send list before the reply list and matches by element, returning null when the
	 * element is on neither.
	 */
	public ElementCPUCounter getElementCPUCounter(ITraceElement element){
		for(int i=0;i<fSendBlockedList.size();i++){
			ElementCPUCounter counter = (ElementCPUCounter)fSendBlockedList.get(i);
			if(counter != null && counter.getElement().equals(element) ){
				return counter;
			}
		}
		for(int i=0;i<fReplyBlockedList.size();i++){
			ElementCPUCounter counter = (ElementCPUCounter)fReplyBlockedList.get(i);
			if(counter != null && counter.getElement().equals(element) ){
				return counter;
			}
		}
		return null;
	}
	
	public ElementCPUCounter [] getSendBlocked(){
		return (ElementCPUCounter[])fSendBlockedList.toArray(new ElementCPUCounter[fSendBlockedList.size()]);
	}

	public ElementCPUCounter [] getReplyBlocked(){
		return (ElementCPUCounter[])fReplyBlockedList.toArray(new ElementCPUCounter[fReplyBlockedList.size()]);
	}

	/**
	 * Send-blocked counters come first, then reply-blocked; the result is a fresh array, so
	 * callers may remove from this stack while iterating it.
	 */
	public ElementCPUCounter [] getAllBlocked(){
		ArrayList newList = (ArrayList)fSendBlockedList.clone();
		newList.addAll(fReplyBlockedList);
		return (ElementCPUCounter[])newList.toArray(new ElementCPUCounter[newList.size()]);
	}
}
