/*
 * Pairs one function name with its call statistics and an owner's full name. The generator passes
 * a null owner for the entries that cover the whole trace.
 */
package com.alrarix.tools.ide.SystemProfiler.summary.functions;

import com.alrarix.tools.ide.SystemProfiler.statistics.core.TraceEventCountStatistic;

public class FunctionCall {
	String fOwnerName;
	String fFunctionName;
	
	TraceEventCountStatistic fStatistics; 

	public FunctionCall(String function, String ownerName, TraceEventCountStatistic stats) {
		fOwnerName=ownerName;
		fFunctionName=function;
		fStatistics=stats;
	}
	
	public TraceEventCountStatistic getStatistic() {
		return fStatistics;
	}
	
	public String getFunctionName() {
		return fFunctionName;
	}	
	
	public String getOwnerName() {
		return fOwnerName;
	}
}
