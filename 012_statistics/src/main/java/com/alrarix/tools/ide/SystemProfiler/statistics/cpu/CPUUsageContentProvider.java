/*
 * Supplies one table row per ElementCPUCounter in the counter list of a CPUGatherer viewer input.
 */
package com.alrarix.tools.ide.SystemProfiler.statistics.cpu;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class CPUUsageContentProvider implements IStructuredContentProvider {

    CPUGatherer fCPUGatherer = null;
    
    public void dispose() {
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        if(newInput instanceof CPUGatherer){
            fCPUGatherer  = (CPUGatherer)newInput;
        } else {
            fCPUGatherer = null;
        }
    }

    public Object[] getElements(Object inputElement) {
        // No gatherer input, a null list or an empty list all yield an empty row array, so the
        // viewer shows an empty table.
        if(fCPUGatherer == null) {
            return new Object[0];
        }
        List list = fCPUGatherer.getElementCPUCounterList();
        if(list == null || list.isEmpty()){
            return new Object[0];
        }
        return list.toArray(new ElementCPUCounter[list.size()]);
    }

}
