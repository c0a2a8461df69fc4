/*
 * Counts, for each registered condition, how many trace events in a cycle range it selects, split
 * into consecutive cycle buckets. Conditions are kept in insertion order without duplicates. Row i
 * of fStatistics belongs to the condition at index i, and removeCondition keeps the two aligned.
 * The bucket layout is given either by a count or by a length in nanoseconds, whichever setter ran
 * last, and gatherStatistics derives the other before it rebuilds the bounds and counts that the
 * getters read.
 */
package com.alrarix.tools.ide.SystemProfiler.statistics.condition;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceElement;
import com.alrarix.tools.ide.SystemProfiler.core.ITraceEventProvider;
import com.alrarix.tools.ide.SystemProfiler.core.TraceEvent;
import com.alrarix.tools.ide.SystemProfiler.core.TraceProgress;
import com.alrarix.tools.ide.SystemProfiler.core.TraceUtil;
import com.alrarix.tools.ide.SystemProfiler.core.condition.ITraceEventCondition;
import com.alrarix.tools.ide.SystemProfiler.core.filters.ITraceElementFilter;
import com.alrarix.tools.ide.SystemProfiler.core.parser.TraceEventIterator;
import com.alrarix.tools.ide.SystemProfiler.statistics.core.ITraceStatisticsGatherer;

import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class ConditionStatsGatherer implements ITraceStatisticsGatherer {
    /**
     * Raw list of ITraceEventCondition whose order defines the row order of fStatistics.
     */
    ArrayList fConditionList;
    
    int fBucketCount;
    long fBucketLengthNS;
    
    /**
     * True after setNumberOfBuckets and false after setBucketLengthNS; it selects which of the two
     * values gatherStatistics takes as given.
     */
    boolean fUseBucketCount;
    
    /**
     * Inclusive start and end cycles per bucket, filled only by gatherStatistics; adjacent buckets
     * share their boundary cycle.
     */
    long[] fStartRange;
    long[] fEndRange;
    
    /**
     * Counts indexed as [condition][bucket], rebuilt from zero on every gatherStatistics call.
     */
    long[][] fStatistics;        
        
    public ConditionStatsGatherer() {
        fStartRange = new long[0];
        fEndRange = new long[0];
        fStatistics = new long[0][0];
        fConditionList = new ArrayList();        
    }
                 
    public void addCondition(ITraceEventCondition cond) {
        // Duplicates by equals() are ignored. A condition added after gathering has no row until
        // the next gather, so its counts read as 0.
        if(!fConditionList.contains(cond)) {
            fConditionList.add(cond);
        }
    }
    
    public void removeCondition(ITraceEventCondition cond) {
        ITraceEventCondition[] conditions;
    	int i;
    	boolean found;
    	
        // The snapshot is taken before removal, so i is the old position; after the match at k is
        // removed, each later row i moves to i-1. For A,B,C, removing B moves row 2 to row 1 and
        // empties row 2.
        conditions = getConditions();
        found = false;
        
    	for(i=0;i<conditions.length;i++) {
            if(found && i < fStatistics.length) {
                fStatistics[i-1] = fStatistics[i];                
            }
            else {
                if(conditions[i].equals(cond)) {
                    fConditionList.remove(i);
                    found = true;
                }                        
            }
        }
        if(found && (conditions.length-1 < fStatistics.length)) {
            // Clear out last statistic.
            fStatistics[conditions.length-1] = new long[0];
        }
    }
    
    public void removeAllConditions() {
        fConditionList.clear();                
        fStatistics = new long[0][0];        
    }
    
    public ITraceEventCondition[] getConditions() {
        return (ITraceEventCondition[]) fConditionList.toArray(new ITraceEventCondition[0]);
    }
    
    public long getConditionStatistics(ITraceEventCondition cond, int bucketindex) {
        int condindex;
        condindex = fConditionList.indexOf(cond);
        
        // Returns 0 for an unknown condition, for a bucket past the count, or for a condition that
        // has no row yet.
        if((condindex < 0) || (bucketindex >= fBucketCount)) {
            return 0;
        }
        else {
            if((condindex < fStatistics.length) && (bucketindex < fStatistics[condindex].length)) {
                try {
                    return fStatistics[condindex][bucketindex];
                }
                catch(Exception e) {
                    return 0;
                }
            }
            else {
                return 0;
            }
        }
    }
    
    public long getBucketStartCycle(int bucketindex) {
        if(bucketindex < fStartRange.length) {
         return fStartRange[bucketindex];   
        }
        else {
            return 0;
        }
    }
    
    public long getBucketEndCycle(int bucketindex) {
        if(bucketindex < fEndRange.length) {
         return fEndRange[bucketindex];   
        }
        else {
            return 0;
        }
    }
    
    public void setNumberOfBuckets(int buckets) {
        fBucketCount = buckets;
        // The bucket length is derived from this count at the next gather.
        fUseBucketCount = true;
    }
    
    public int getNumberOfBuckets() {
        return fBucketCount;
    }
    
    public void setBucketLengthNS(long ns) {
        fBucketLengthNS = ns;
        // The bucket count is derived from this length at the next gather.
        fUseBucketCount = false;
    }
    
    public long getBucketLengthNS() {
        return fBucketLengthNS;
    }
    
    

    /**
     * Gathers statistics by searching for matches, and storing/summing the 
     * results in buckets according to the cycle and configuration settings.
     * 
     * If the bucket count is not used, the bucket count is derived from the
     * bucket length; otherwise the bucket length is derived from the bucket count.
     */
    @Override
    public void gatherStatistics(ITraceEventProvider provider,
            long startcycle, long endcycle, ITraceElementFilter elementfilter, IProgressMonitor pm) {
        ITraceEventCondition[] conditions;            
        
        TraceEvent ev;
        int bucketindex;
        // With no provider or no conditions, results are cleared and nothing is iterated.
        if((provider == null) || (fConditionList.size() <= 0)) {
            fStartRange = new long[0];
            fEndRange = new long[0];
            fStatistics = new long[0][0];
            return;
        }
                               
        startcycle = Math.max(provider.getStartCycle(),startcycle);
        endcycle = Math.min(provider.getEndCycle(),endcycle);
        
        // Length mode: count = range / bucket length in cycles, rounded half up. A 1000-cycle
        // range with 300-cycle buckets gives 1000/300 + 0.5 = 3.83, so 3 buckets. A non-positive
        // length keeps the previous count.
        if(!fUseBucketCount && fBucketLengthNS > 0) {
            double calcbcount;
            calcbcount = endcycle - startcycle;
            calcbcount /= (double) TraceUtil.ns2cycle(fBucketLengthNS, provider, false);
            calcbcount += 0.5;
            fBucketCount = (int) calcbcount;        
        }
        
        // At least one bucket keeps the division below and the last-bucket index valid.
        if(fBucketCount <= 0) {
            fBucketCount = 1;
        }        
        
        long bucketrange = (endcycle - startcycle)/fBucketCount;        
        
        if(fUseBucketCount) {
            fBucketLengthNS = TraceUtil.cycle2ns(bucketrange, provider, false);
        }
        
        conditions = (ITraceEventCondition[])
                                        fConditionList.toArray(new ITraceEventCondition[0]);
        
                
        fStartRange = new long[fBucketCount];
        fEndRange = new long[fBucketCount];
        fStatistics = new long[conditions.length][fBucketCount];
                
        for(int i=0;i<fBucketCount;i++) {
            fStartRange[i] = startcycle + (i*bucketrange); 
            fEndRange[i] = fStartRange[i] + bucketrange;
        }
        // The last bucket absorbs the remainder of the integer division: 1000 cycles in 3 buckets
        // of 333 make the last run from 666 to 1000, not 999.
        fEndRange[fBucketCount-1] = endcycle;              
        
        if(pm == null) {
            pm = new NullProgressMonitor();
        }                
        
        if(elementfilter == null) {
            elementfilter = new ITraceElementFilter() {
                public boolean select(ITraceElement el) {
                    return true;
                }
            };
        }
        
        TraceProgress progress = new TraceProgress(provider, startcycle, endcycle, pm);
        progress.beginTask("Iterating through events");
        
        bucketindex = 0;
        
        TraceEventIterator iter = new TraceEventIterator(provider, startcycle, endcycle, elementfilter);
        for(;iter.hasNext();) {            
            // A true return from update ends iteration and leaves the counts gathered so far.
            if(progress.update(ev = (TraceEvent) iter.next())) {
                break;
            }
            // The bucket index only moves forward. An event past the current end skips ahead to
            // the bucket holding it, or to the last bucket if none does. An event on a shared
            // boundary stays in the earlier bucket.
            if(ev.getCycle() > fEndRange[bucketindex]) {
                while(++bucketindex < fStartRange.length) {
                   if((ev.getCycle() >= fStartRange[bucketindex]) && (ev.getCycle() <= fEndRange[bucketindex])) {
                       break;
                   }
                }
                if(bucketindex >= fStartRange.length) {
                    bucketindex = fStartRange.length-1;
                }
            }
            countEvent(provider,ev,conditions,bucketindex);
        }
        progress.done();
      
    }

    protected void countEvent(ITraceEventProvider provider, TraceEvent ev,
            ITraceEventCondition[] conditions, int bucketindex) {
        // One event can increment several condition rows.
        for(int i=0;i<conditions.length;i++) {
            if(conditions[i].select(provider, ev, null)) {
                fStatistics[i][bucketindex] += 1;
            }
        }                
    }

    @Override
    public void gatherStatistics(ITraceEventProvider provider, IProgressMonitor pm) {
        // Covers the provider's whole cycle range.
        gatherStatistics(provider,provider.getStartCycle(), provider.getEndCycle(),pm);
    }

    /**
     * Gathers statistics without an element filter.
     */
    @Override
    public void gatherStatistics(ITraceEventProvider provider, long startcycle, long endcycle, 
                                                    IProgressMonitor pm) {
        // The full overload replaces the null filter with one that accepts every element.
        gatherStatistics(provider,startcycle,endcycle,null,pm);
    }
}
