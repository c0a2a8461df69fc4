/*
 * Turns a ConditionStatsGatherer viewer input into table rows, with the layout chosen by the
 * constructor flag. With time in columns each row stands for one condition; otherwise each row
 * stands for one time bucket. The index a row does not use is set to -1, which the label provider
 * and sorter read to tell the layouts apart.
 */
package com.alrarix.tools.ide.SystemProfiler.statistics.condition;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class ConditionStatsContentProvider implements IStructuredContentProvider {
    ConditionStatsGatherer fStatsGatherer;
    boolean fTimeInColumns;
    
    public ConditionStatsContentProvider(boolean timeincolumns) {
        fTimeInColumns = timeincolumns;
    }

	public void dispose() {
	}

	public void inputChanged(Viewer v, Object oldInput, Object newInput) {
	    if(newInput instanceof ConditionStatsGatherer){
	        fStatsGatherer  = (ConditionStatsGatherer)newInput;
	    } else {
	        fStatsGatherer = null;
	    }
	}

	public Object[] getElements(Object parent) {
	    
	    if(fStatsGatherer == null){
	        return new Object[0];
	    }
	    
	    ConditionStatsSlice[] rows;
	    // Example: with 3 conditions and 10 buckets, the flag set gives 3 condition rows,
	    // otherwise 10 bucket rows.
	    if(fTimeInColumns){
            rows = new ConditionStatsSlice[fStatsGatherer.getConditions().length];
            for(int i=0;i<rows.length;i++){
                rows[i] = new ConditionStatsSlice();
                rows[i].fStatsGatherer = fStatsGatherer;
                rows[i].fConditionIndex = i;
                rows[i].fSliceIndex = -1;
            }
	        
	    } else {
            rows = new ConditionStatsSlice[fStatsGatherer.getNumberOfBuckets()];
            for(int i=0;i<rows.length;i++){
                rows[i] = new ConditionStatsSlice();
                rows[i].fStatsGatherer = fStatsGatherer;
                rows[i].fConditionIndex = -1;
                rows[i].fSliceIndex = i;
            }
	        
	    }
		return rows;
	}
}
