/*
 * Orders trace elements, or the counters wrapping them, by full name ignoring case, so gathered
 * counter lists and server lists come out alphabetical; an argument that is neither kind yields -1
 * without comparing names.
 */
package com.alrarix.tools.ide.SystemProfiler.statistics.cpu;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceElement;

import java.util.Comparator;

public class ElementCPUComparator implements Comparator
{
	public int compare(Object o1, Object o2){
		ITraceElement e0 = null;
		ITraceElement e1 = null;
		if(o1 instanceof ITraceElement){
			e0 = (ITraceElement)o1;
		}else if(o1 instanceof ElementCPUCounter){
			e0 = ((ElementCPUCounter)o1).getElement();
		}
		if(o2 instanceof ITraceElement){
			e1 = (ITraceElement)o2;
		}else if(o2 instanceof ElementCPUCounter){
			e1 = ((ElementCPUCounter)o2).getElement();
		}
		
		if(e0 == null || e1 == null ) return -1;
	
		return e0.getFullName().compareToIgnoreCase(e1.getFullName());
	}

}
