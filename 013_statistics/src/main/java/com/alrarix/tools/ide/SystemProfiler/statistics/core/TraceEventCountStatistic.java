package com.alrarix.tools.ide.SystemProfiler.statistics.core;

/**
 * Used to calculate the time, or count taken between enter/exit or start/end 
 * seen in the trace event stream. 
 *
 */
public class TraceEventCountStatistic {
    // Number of events seen.
    long fNumStartEvents;
    long fNumEndEvents;
    
    // Maximum duration length.
    long fMaxDuration;
    long fMaxDurationStart;
    long fMaxDurationEnd;
    
    // Minimum duration length.
    long fMinDuration;
    long fMinDurationStart;
    long fMinDurationEnd;
    
    // Average Duration.
    long fAvgDurationSum; 
    long fAvgNumElements;
    
    // Internal state.
    boolean fHaveStart;
    long fLastStart;
    
    public TraceEventCountStatistic() {
        fNumStartEvents = fNumEndEvents = fMaxDuration = 
            fMaxDurationStart = fMaxDurationEnd = fMinDuration = 
                fMinDurationStart = fMinDurationEnd = fAvgDurationSum = fAvgNumElements = 0;
        fHaveStart = false;
        
    }
    
    /**
     * Creates a copy of the statistic specified.
     */
    public TraceEventCountStatistic(TraceEventCountStatistic copyStat) {
        fNumStartEvents = copyStat.getStartEventCount();
        fNumEndEvents = copyStat.getEndEventCount();
        fMaxDuration = copyStat.getMaxDuration();
        fMaxDurationStart = copyStat.getMaxDurationStart();
        fMaxDurationEnd = copyStat.getMaxDurationEnd();
        fMinDuration = copyStat.getMinDuration();
        fMinDurationStart= copyStat.getMinDurationStart();
        fMinDurationEnd = copyStat.getMinDurationEnd();
        fAvgDurationSum = copyStat.getTotalDuration();
        // getAverageCount returns the number of recorded durations, not an average.
        fAvgNumElements = copyStat.getAverageCount();
    }

    /**
     * Logs with duration calculation enabled.
     */
    public void logEvent(long when, boolean start) {
        logEvent(when, start, true);
    }
    
    /**
     * Variant on the previous logEvent() method, with the addition
     * of a parameter "duration", to enable or disable length calculation.
     */
    public void logEvent(long when, boolean start, boolean duration) {
        // Log event counts.
        if(start) {
            fNumStartEvents++;
        }
        else {
            fNumEndEvents++;
        }
        
        // Log duration, if we have both states available.
        if(start) {
            // A later start replaces an unmatched earlier one, so only the most recent start is
            // paired with the next end.
            fHaveStart = true;
            fLastStart = when;
            
            return;
        }
        // With duration off, end events are only counted and any pending start stays pending.
        if(duration && fHaveStart) {                        
            long dur = when - fLastStart;
            // Zero-length pairs are dropped without clearing fHaveStart, so the same start can
            // pair with a later end.
            if(dur == 0) { // Ignore zero-length durations.
                return;
            }
            
            // Zero means no duration yet, since zero-length durations are never recorded.
            if((fMaxDuration == 0) || (fMaxDuration < dur)) {
                fMaxDuration = dur;
                fMaxDurationStart = fLastStart;
                fMaxDurationEnd = when;
            }
            if((fMinDuration == 0) || (fMinDuration > dur)) {
                fMinDuration = dur;
                fMinDurationStart = fLastStart;
                fMinDurationEnd = when;
            }
            
            fAvgDurationSum += dur;
            fAvgNumElements++;
            
            fHaveStart = false; 
        }
    }
    
    /**
     * Adds statistics for all relevant fields.
     */
    public void addStatistics(TraceEventCountStatistic stat) {
        fNumStartEvents += stat.getStartEventCount();
        fNumEndEvents += stat.getEndEventCount();
        
        long num;
        num = stat.getAverageCount();
        // Min and max come only from statistics that hold at least one duration; when this one has
        // none yet, the other's values are taken outright.
        if(num != 0) {
            long newm;
            newm = stat.getMaxDuration();
            if((fAvgNumElements == 0) || (newm > fMaxDuration)) {
                fMaxDuration = newm;
                fMaxDurationStart = stat.getMaxDurationStart();;
                fMaxDurationEnd = stat.getMaxDurationEnd();
            }
            
            newm = stat.getMinDuration();
            if((fAvgNumElements == 0) || (newm < fMinDuration)) {
                fMinDuration = newm;
                fMinDurationStart = stat.getMinDurationStart();
                fMinDurationEnd = stat.getMinDurationEnd();
            }
            
            fAvgNumElements += num;
            fAvgDurationSum += stat.getTotalDuration();
                        
        }
    }
    
    /**
     * True once at least one end event has been logged, paired or not.
     */
    public boolean hasExitCount() {
        if(fNumEndEvents != 0) {
            return true;
        }
        return false;
    }
    
    /**
     * True once at least one non-zero duration has been recorded or merged in.
     */
    public boolean hasDuration() {
        if(fAvgNumElements > 0) {
            return true;
        }
        return false;
    }    
    
    /**
     * Gets the length of the longest recorded event in cycles.
     */
    public long getMaxDuration() {
        return fMaxDuration;
    }
    
    /**
     * Gets the start cycle of the longest recorded event.
     */
    public long getMaxDurationStart() {
        return fMaxDurationStart;
    }
    
    /**
     * Gets the end cycle of the longest recorded event.
     */
    public long getMaxDurationEnd() {
        return fMaxDurationEnd;
    }
    
    /**
     * Gets the length of the shortest recorded event in cycles.
     */
    public long getMinDuration() {
        return fMinDuration;
    }
    
    /**
     * Gets the start cycle of the shortest recorded event.
     */
    public long getMinDurationStart() {
        return fMinDurationStart;
    }
    
    /**
     * Gets the end cycle of the shortest recorded event.
     */
    public long getMinDurationEnd() {
        return fMinDurationEnd;
    }
    
    /**
     * Sum of all recorded durations in cycles.
     */
    public long getTotalDuration() {
        return fAvgDurationSum;
    }
    
    /**
     * Gets the average length of all recorded events.
     */
    public double getAvgDuration() {
        if(fAvgNumElements == 0) {
            return 0;
        }
        // Example: durations 10 and 30 give a sum of 40 over 2 elements, an average of 20.0.
        return (double) fAvgDurationSum / (double) fAvgNumElements; 
    }
    
    public long getStartEventCount() {
        return fNumStartEvents;
    }
    
    public long getEndEventCount() {
        return fNumEndEvents;
    }
    
    /**
     * Returns the number of start/end pairs that produced a duration, the divisor for the average.
     */
    public long getAverageCount() {
        return fAvgNumElements;
    }

    // ---------------------------------------------------------------------------
    // Note: If any fields in this object are modified, hashcode() and equals() 
    //       should also be regenerated.
    // ---------------------------------------------------------------------------
    
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (fAvgDurationSum ^ (fAvgDurationSum >>> 32));
        result = prime * result + (int) (fAvgNumElements ^ (fAvgNumElements >>> 32));
        // The pending-start state is part of equality, so two statistics with equal totals differ
        // if one is waiting for an end event.
        result = prime * result + (fHaveStart ? 1231 : 1237);
        result = prime * result + (int) (fLastStart ^ (fLastStart >>> 32));
        result = prime * result + (int) (fMaxDuration ^ (fMaxDuration >>> 32));
        result = prime * result + (int) (fMaxDurationEnd ^ (fMaxDurationEnd >>> 32));
        result = prime * result + (int) (fMaxDurationStart ^ (fMaxDurationStart >>> 32));
        result = prime * result + (int) (fMinDuration ^ (fMinDuration >>> 32));
        result = prime * result + (int) (fMinDurationEnd ^ (fMinDurationEnd >>> 32));
        result = prime * result + (int) (fMinDurationStart ^ (fMinDurationStart >>> 32));
        result = prime * result + (int) (fNumEndEvents ^ (fNumEndEvents >>> 32));
        result = prime * result + (int) (fNumStartEvents ^ (fNumStartEvents >>> 32));
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TraceEventCountStatistic other = (TraceEventCountStatistic) obj;
        if (fAvgDurationSum != other.fAvgDurationSum)
            return false;
        if (fAvgNumElements != other.fAvgNumElements)
            return false;
        if (fHaveStart != other.fHaveStart)
            return false;
        if (fLastStart != other.fLastStart)
            return false;
        if (fMaxDuration != other.fMaxDuration)
            return false;
        if (fMaxDurationEnd != other.fMaxDurationEnd)
            return false;
        if (fMaxDurationStart != other.fMaxDurationStart)
            return false;
        if (fMinDuration != other.fMinDuration)
            return false;
        if (fMinDurationEnd != other.fMinDurationEnd)
            return false;
        if (fMinDurationStart != other.fMinDurationStart)
            return false;
        if (fNumEndEvents != other.fNumEndEvents)
            return false;
        if (fNumStartEvents != other.fNumStartEvents)
            return false;
        return true;
    }
    
}
