/*
 * Provides the column titles and cell text for the CPU usage table, with one row per element
 * counter from a CPUGatherer. Four fixed columns give the owner name and its total, self and
 * imposed CPU time; when all columns are shown, one column per server element follows, in the
 * sorted order kept in fServerList. Times are held as cycles, converted to nanoseconds through the
 * gatherer's event provider, and shown as readable strings or raw numbers by the formatting flag,
 * which the sorter clears while comparing.
 */
package com.alrarix.tools.ide.SystemProfiler.statistics.cpu;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceElement;
import com.alrarix.tools.ide.SystemProfiler.core.TraceElementComparator;
import com.alrarix.tools.ide.SystemProfiler.core.TraceUtil;
import com.alrarix.tools.utils.TimeFmt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class CPUUsageLabelProvider extends LabelProvider implements ITableLabelProvider {
    
    CPUGatherer fCPUGatherer = null;
    
    /**
     * Server elements behind the extra columns, in column order, so column 4 + i shows server i.
     */
    ArrayList fServerList = new ArrayList(0);
    
    String[] fHeaders = new String[0];
    
    boolean fTimeFormatted = true;
    
    boolean fShowAllColumns = false;
    
    public void setCPUGatherer(CPUGatherer gatherer){
        fCPUGatherer = gatherer;
        recalculateHeaders();
    }
    
    /**
     * Returns the old setting so a caller can restore it after a temporary change, as the sorter
     * does around each comparison.
     */
    public boolean useTimeFormatting(boolean convertTime){
        boolean prev = fTimeFormatted;
        fTimeFormatted = convertTime;
        return prev;
    }
    
    /**
     * Rebuilt whenever the gatherer or the show-all flag changes, since the server columns depend
     * on both.
     */
    protected void recalculateHeaders(){
        ArrayList headers = new ArrayList();
        headers.add("Owner");
        headers.add("Total Time");
        headers.add("Self Time");
        headers.add("Imposed Time");
        if(fShowAllColumns){
            List list = fCPUGatherer != null ? fCPUGatherer.getServerList() : null;
            // The server list is copied before sorting so the gatherer's own list keeps its order.
            fServerList = list != null ? new ArrayList(list) : null;
            
            if(fServerList != null){
                TraceElementComparator comparator = new TraceElementComparator( (ITraceElement[]) fServerList.toArray(new ITraceElement[0]), true);
                Collections.sort(fServerList, comparator);
                
                for(int i=0;i<fServerList.size();i++){
                    ITraceElement element = (ITraceElement) fServerList.get(i); 
                    headers.add(element.getFullName());
                }
            }
        } 
        
        fHeaders = (String[])headers.toArray(new String[headers.size()]);

    }
    
    public String[] getColumnHeaders() {
        return fHeaders;
    }

    public boolean getShowAllColumns() {
        return fShowAllColumns;
    }
    
    public void setShowAllColumns(boolean showAll) {
        if(showAll != fShowAllColumns){
            fShowAllColumns = showAll;
            recalculateHeaders();
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang.Object, int)
     */
    public Image getColumnImage(Object element, int columnIndex) {
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang.Object, int)
     */
    public String getColumnText(Object element, int columnIndex) {
        if(fCPUGatherer == null || !(element instanceof ElementCPUCounter)){
            return super.getText(element);
        }
            ElementCPUCounter ecc = (ElementCPUCounter)element;
        switch(columnIndex){
            case 0:
                //owner
                return ecc.getElement().getFullName();
            case 1:
                //total time
                long selfTime = ecc.getTotalCPUTime().getTotalDuration();
                long imposedTime = ecc.getTotalServerCPUTime().getTotalDuration();
                // Total time is the element's own CPU time plus the time it imposed on servers;
                // for example, 300 self and 200 imposed cycles give 500 cycles before conversion.
                return makeTimeString(selfTime + imposedTime);
            case 2:
                //self
                selfTime = ecc.getTotalCPUTime().getTotalDuration();
                return makeTimeString(selfTime);
            case 3:
                //imposed
                imposedTime = ecc.getTotalServerCPUTime().getTotalDuration();
                return makeTimeString(imposedTime);
        }
        
        //server columns
        columnIndex-=4;
        if(columnIndex >= fServerList.size()){
            return super.getText(element);
        }
        ITraceElement server = (ITraceElement)fServerList.get(columnIndex);
        ElementCPUCounter serverCounter = ecc.getServerCounter(server);
        long serverTime;
        // A server with children gets the summed times of its leaf descendants for this client,
        // and a leaf the client never used counts as 0.
        if (server.getChildren().length != 0){
            serverTime = getChildTimes(server, ecc);
        } else if (serverCounter == null) {
            serverTime = 0;
        } else {
            serverTime = serverCounter.getTotalCPUTime().getTotalDuration();
        }
        return makeTimeString(serverTime);
    }
    
    /**
     * Walks the child tree depth first and adds only leaf times, since inner nodes contribute
     * through their leaves; leaves without a counter add nothing.
     */
    protected long getChildTimes(ITraceElement parent, ElementCPUCounter client)
    {
        ITraceElement[] kids= parent.getChildren();
        long totalTime = 0;
        ElementCPUCounter serverCounter;
        for(int i=0;i<kids.length;i++){
            if (kids[i].getChildren().length != 0){
                totalTime += getChildTimes(kids[i], client);
            } else {
                serverCounter  = client.getServerCounter(kids[i]);                
                if (serverCounter != null){
                    totalTime += serverCounter.getTotalCPUTime().getTotalDuration();
                }
            }
        }
        return totalTime;
    }
    
    /*
     *  Convenience method to convert cycles to ns, formatted as a time string when
     *  time formatting is enabled.
     */
    protected String makeTimeString(long cycles) {
        /*
         * Cycles are always converted to ns
         */
        long ns = TraceUtil.cycle2ns(cycles, fCPUGatherer.getEventProvider(), false);

        if (fTimeFormatted) {
            return TimeFmt.toString(ns);
        }
        return Long.toString(ns);
    }
}
