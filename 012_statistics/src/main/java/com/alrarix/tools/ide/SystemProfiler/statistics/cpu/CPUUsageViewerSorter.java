/*
 * Sorts CPU usage rows by the text the label provider shows in the chosen column, comparing
 * numbers when both cells parse as integers and strings otherwise.
 */
package com.alrarix.tools.ide.SystemProfiler.statistics.cpu;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

public class CPUUsageViewerSorter extends ViewerSorter {
    boolean fReversed;
    int fSortIndex;
    /**
     * Must be set before any comparison, since compare reads cell text through it.
     */
    CPUUsageLabelProvider fLabelProvider;
    
    public void setLabelProvider(CPUUsageLabelProvider labelProvider){
        this.fLabelProvider = labelProvider;
    }
    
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
        ElementCPUCounter ecc1;
        ElementCPUCounter ecc2;
        try {
            ecc1 = (ElementCPUCounter) e1;
            ecc2 = (ElementCPUCounter) e2;
        } catch(Exception e){
            return super.compare(viewer, e1, e2);
        }
        
        String string1;
        String string2;
        // Formatting is turned off for the two lookups so time columns come back as plain
        // nanosecond counts that Long.decode can parse, and the old setting is then restored.
        boolean prevSetting = fLabelProvider.useTimeFormatting(false);
        string1 = fLabelProvider.getColumnText(ecc1,fSortIndex);
        string2 = fLabelProvider.getColumnText(ecc2,fSortIndex);
        fLabelProvider.useTimeFormatting(prevSetting);

        int ret;
        try {
            long l1 = Long.decode(string1).longValue();
            long l2 = Long.decode(string2).longValue();
            long lret = l1 - l2;
            ret = (int)((lret==0) ? 0: ((lret<0) ? -1 : 1));
            ret = (fReversed) ? ret : -1 * ret;
        } catch(Exception e){
            // The owner column, or any pair where a cell does not parse, falls back to string
            // order, negated unless fReversed, so the default is descending.
            ret = string1.compareTo(string2);
            ret = (fReversed) ? ret : -1 * ret;
        }
        
        return ret;
    }
}
