/*
 * Pairs start and end timestamps into durations and keeps the count, sum, minimum and maximum of
 * those durations, along with where the extremes began and ended. addStatistics merges another
 * counter into this one, which is how per-CPU and per-server counters are rolled up into totals.
 */
package com.alrarix.tools.ide.SystemProfiler.statistics.cpu;

public class StateCounter
{
	long fNumStartEvents = 0;
	long fNumEndEvents = 0;
	long fMaxDuration = 0;
	long fMaxDurationStart = 0;
	long fMaxDurationEnd = 0;
	long fMinDuration = 0;
	long fMinDurationStart = 0;
	long fMinDurationEnd = 0;
	long fAvgDurationSum= 0;
	/**
	 * Number of completed durations; zero also marks that min and max hold no value yet.
	 */
	long fAvgNumElements = 0;
	
	/**
	 * Set by a start and cleared when an end closes it; a second start before an end only moves
	 * fLastStart.
	 */
	boolean fHaveStart = false;
	long fLastStart;

	public void accumulate(long when, boolean start){
		accumulate(when,start,true);
	}

	/**
	 * An end with no open start, or with duration false, is only counted. Start 100 then end 250
	 * gives delta 150, which becomes both min and max because it is the first duration.
	 */
	public void accumulate(long when, boolean start, boolean duration){
		if( start ){ 
			fNumStartEvents += 1;
		}else{
			fNumEndEvents += 1;
		}
				
		if(start){
			fHaveStart = true;
			fLastStart = when;
		}else if( duration && fHaveStart ){
			long delta = when-fLastStart;
			if(fAvgNumElements == 0 || fMaxDuration < delta ){
				fMaxDuration = delta;
				fMaxDurationStart = fLastStart;
				fMaxDurationEnd = when;
			}
			if(fAvgNumElements == 0 || fMinDuration > delta ){
				fMinDuration = delta;
				fMinDurationStart = fLastStart;
				fMinDurationEnd = when;
			}
			fAvgDurationSum += delta;
			fAvgNumElements += 1;
			fHaveStart = false;
		}
	}

	/**
	 * Event counts are always added, durations only when the other counter has some; with min 40
	 * over 2 durations, merging min 10 over 3 gives min 10 over 5.
	 */
	public void addStatistics(StateCounter outside){
		fNumStartEvents += outside.getStartEventCount();
		fNumEndEvents += outside.getEndEventCount();
		long newvalue;
		long count = outside.getAverageCount();
		if(count != 0 ){
			// with no durations yet, the outside minimum is taken as is
			boolean first = fAvgNumElements == 0;
			fAvgNumElements += count;
			fAvgDurationSum += outside.getTotalDuration();
			newvalue = outside.getMaxDuration();
			if(newvalue > fMaxDuration ){
				fMaxDuration = newvalue;
				fMaxDurationStart = outside.getMaxDurationStart();
				fMaxDurationEnd = outside.getMaxDurationEnd();
			}
			newvalue = outside.getMinDuration();
			if(first || newvalue < fMinDuration ){
				fMinDuration = newvalue;
				fMinDurationStart = outside.getMinDurationStart();
				fMinDurationEnd = outside.getMinDurationEnd();
			}
		}
	}
	
	public boolean hasExitCount(){
		if(fNumEndEvents != 0 ) return true;
		return false;
	}
	
	public boolean hasDuration(){
		if(fAvgNumElements > 0 ) return true;
		return false;
	}
	
	public long getMaxDuration(){
		return fMaxDuration;
	}

	public long getMaxDurationStart(){
		return fMaxDurationStart;
	}

	public long getMaxDurationEnd(){
		return fMaxDurationEnd;
	}

	public long getMinDuration(){
		return fMinDuration;
	}
	
	public long getMinDurationStart(){
		return fMinDurationStart;
	}

	public long getMinDurationEnd(){
		return fMinDurationEnd;
	}
	
	public long getTotalDuration(){
		return fAvgDurationSum;
	}

	/**
	 * Mean of completed durations, 0 when there are none; a sum of 300 over 2 gives 150.0.
	 */
	public double getAvgDuration(){
		if( fAvgNumElements == 0 ) return 0;
		return ((double)fAvgDurationSum)/fAvgNumElements;
	}

	public long getStartEventCount(){
		return fNumStartEvents;
	}

	public long getEndEventCount(){
		return fNumEndEvents;
	}

	public long getAverageCount(){
		return fAvgNumElements;
	}	
}
