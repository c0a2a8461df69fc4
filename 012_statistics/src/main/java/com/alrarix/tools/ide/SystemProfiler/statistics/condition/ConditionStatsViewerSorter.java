/*
 * Orders the bucket rows of the condition statistics table by the column chosen with setSortIndex,
 * where column 0 is the bucket itself and column k is condition k - 1.
 */
package com.alrarix.tools.ide.SystemProfiler.statistics.condition;

import com.alrarix.tools.ide.SystemProfiler.core.condition.ITraceEventCondition;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

public class ConditionStatsViewerSorter extends ViewerSorter {
    boolean fReversed;
    int fSortIndex;

    int[] fSortTranslation;

    public void setReversed(boolean reverse) {
        fReversed = reverse;
    }

    public boolean getReversed() {
        return fReversed;
    }

    public void setSortIndex(int index) {
        fSortIndex = index;
    }

    public int getSortIndex() {
        return fSortIndex;
    }

    public int compare(Viewer viewer, Object e1, Object e2) {
        ConditionStatsSlice slice1;
        ConditionStatsSlice slice2;
        try {
            slice1 = (ConditionStatsSlice) e1;
            slice2 = (ConditionStatsSlice) e2;
        } catch(Exception e){
            return super.compare(viewer, e1, e2);
        }
        
        int ret;
        switch(fSortIndex){
            case 0: //sort by the time slice index
                ret = slice1.fSliceIndex - slice2.fSliceIndex;
                // Without fReversed the result is negated, so the default order is descending and
                // setting the flag gives ascending order.
                ret = (fReversed) ? ret : -1 * ret;
                break;
            default:
                ITraceEventCondition cond = slice1.fStatsGatherer.getConditions()[fSortIndex-1];
                long lret = slice1.fStatsGatherer.getConditionStatistics(cond, slice1.fSliceIndex) -
                    slice2.fStatsGatherer.getConditionStatistics(cond, slice2.fSliceIndex);
                // Only the sign of the long difference is kept, so the int cast cannot truncate a
                // large gap; for example, counts 7 and 12 give -1, which becomes 1 when not
                // reversed.
                ret = (int)((lret==0) ? 0: ((lret<0) ? -1 : 1));
                ret = (fReversed) ? ret : -1 * ret;
                break;
        }
        return ret;
    }
}
