/*
 * Supplies a JFace tree viewer with CPU-usage rows for trace elements, drawn from the
 * NeutrinoCPUUsageCacheProvider that is set as the viewer input. inputChanged stores that
 * provider. getElements then wraps each CPU-consuming element in a PerUsage in flat mode, or each
 * distinct root ancestor in tree mode, and records the consumers in a set. getChildren reads that
 * set, so getElements must run before children are requested. PerUsage merges an element's usage
 * caches once and converts cycle counts to nanoseconds for each total it reports.
 */
package com.alrarix.tools.ide.SystemProfiler.CPUUsage.pane;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceElement;
import com.alrarix.tools.ide.SystemProfiler.core.ITraceEventProvider;
import com.alrarix.tools.ide.SystemProfiler.core.TraceUtil;
import com.alrarix.tools.ide.SystemProfiler.neutrino.core.CacheProviders.NeutrinoCPUUsageCacheProvider;
import com.alrarix.tools.ide.SystemProfiler.neutrino.core.CacheProviders.NeutrinoUsageCache;

import java.util.ArrayList;
import java.util.HashSet;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class CPUUsageContentProvider implements ITreeContentProvider
{
    /**
     * Bit flags tested against fFlags; the flat bit is checked first everywhere, so flat wins when
     * both are set.
     */
    static int FLAG_PRESENT_FLAT = 0x1;
    static int FLAG_PRESENT_TREE = 0x2;
    
    NeutrinoCPUUsageCacheProvider fCache;
    int fFlags = FLAG_PRESENT_FLAT;
    
    /**
     * Filled by each getElements call and read by getChildren; it is null until getElements has
     * run.
     */
    HashSet fConsumingElements; 
    
    static public class PerUsage 
    {
        public ITraceElement fElement;
        public NeutrinoCPUUsageCacheProvider fCacheProvider;
        /**
         * Built lazily by getCombinedUsage and then reused by every time getter, so later changes
         * in the provider are not seen.
         */
        NeutrinoUsageCache fCombinedCache;
        
        public PerUsage( ITraceElement element, NeutrinoCPUUsageCacheProvider cache ) 
        {
            fElement = element;
            fCacheProvider = cache;
        }
        
        protected ITraceEventProvider getTraceEventProvider() {
        	return fCacheProvider.getEventAccessor().getEventProvider();
        }
        
        public ITraceElement getElement() {
            return fElement;
        }
        
        public long getWindowTime() {
            long cycles = fCacheProvider.getEventAccessor().getTotalCycles();
            return TraceUtil.cycle2ns(cycles,getTraceEventProvider(),false);
        }
        
        /**
         * Adds the cycles of every CPU slot and converts once; for example, slots of 100 and 300
         * cycles give cycle2ns(400).
         */
        public long getTotalTime() {
            NeutrinoUsageCache cache = getCombinedUsage();
            long total = 0;
            for( int c=0; c<cache.cpuUsage.length; c++) {
                total += cache.cpuUsage[c].cycles;
            }
            return TraceUtil.cycle2ns(total,getTraceEventProvider(),false);
        }
        
        /**
         * A CPU with no usage entry reports 0 rather than failing; the priority and partition
         * getters below follow the same rule.
         */
        public long getCPUTime( int cpu ) {
            NeutrinoUsageCache nuc = getCombinedUsage();
            NeutrinoUsageCache.CpuUsage usage = nuc.getCPUUsage(cpu);
            if( usage != null ) {
                return TraceUtil.cycle2ns(usage.cycles,getTraceEventProvider(),false);
             
            }
            return 0;
        }
        
        public long getPriorityTime( int priority ) {
            NeutrinoUsageCache nuc = getCombinedUsage();
            NeutrinoUsageCache.PriorityUsage pusage = nuc.getPriorityUsage(priority);
            if( pusage != null ){ 
                return TraceUtil.cycle2ns(pusage.cycles,getTraceEventProvider(),false);
            }   
            return 0;
        }
        
        public long getPartitionTime( int partition ) {
            NeutrinoUsageCache nuc = getCombinedUsage(); 
            NeutrinoUsageCache.PartitionUsage pausage = nuc.getPartitionUsage(partition);
            if( pausage != null ) {
                return TraceUtil.cycle2ns(pausage.cycles,getTraceEventProvider(),false);
            }
            return 0;
        }
        
        /**
         * A null or empty cache array yields a fresh cache sized for one CPU. A single entry is
         * used as is. Several entries are added into a new cache sized from the first entry's
         * cpuUsage length.
         */
        public NeutrinoUsageCache getCombinedUsage() {
            if( fCombinedCache != null ) return fCombinedCache;
            
            NeutrinoUsageCache cache[] = fCacheProvider.getUsageCache(fElement);
            if( cache != null ) {
                if( cache.length == 0 ) {
                    fCombinedCache = new NeutrinoUsageCache(1);
                }
                else if( cache.length==1 ) {
                    fCombinedCache = cache[0];
                } else {                	
                	fCombinedCache = new NeutrinoUsageCache(cache[0].cpuUsage.length);
                	for( int i = 0; i < cache.length; i++ ) {
                		fCombinedCache.add(cache[i]);
                	}
                }
            } else {
            	fCombinedCache = new NeutrinoUsageCache(1);
            }
            return fCombinedCache;
        }
    }

    public void dispose() {
        
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) 
    { 
        // Cleared first so that an input of any other type leaves no stale provider behind.
        fCache = null;
        if( newInput instanceof NeutrinoCPUUsageCacheProvider ) {
            fCache = (NeutrinoCPUUsageCacheProvider)newInput;
        }
        if( fCache == null ) {
            return;
        }   
    }

    public Object[] getElements(Object inputElement) 
    {
        ITraceElement cpuConsumers[] = fCache.getCPUConsumingElements();
        fConsumingElements = new HashSet();
        ArrayList list = new ArrayList();
        for( int i=0; i< cpuConsumers.length; i++) {
            fConsumingElements.add(cpuConsumers[i]); 
            // Flat mode gives one row per consumer, with no merging.
            if( (fFlags & FLAG_PRESENT_FLAT) != 0 ) {
                list.add( new PerUsage(cpuConsumers[i], fCache) ); 
            }
            else if( (fFlags & FLAG_PRESENT_TREE) != 0) {  
                // walk up to the root element of this consumer
                ITraceElement parent = cpuConsumers[i];
                // Follows getParent until it returns null, so parent ends at the topmost ancestor.
                while( true ) {
                	if( parent.getParent() == null ) break;
                	parent = parent.getParent();
                }
                // Linear scan over the rows built so far, so consumers that share a root produce
                // only one row.
                boolean alreadyRoot = false;
                for( int p=0; p< list.size(); p++) {
                    if( ((PerUsage)list.get(p)).getElement().equals(parent)) {
                        alreadyRoot = true;
                        break;
                    }
                }
                if( !alreadyRoot ) {
                    list.add(new PerUsage(parent, fCache)); 
                }
                 
            }
        }
        return (PerUsage[])list.toArray(new PerUsage[list.size()]);
    }

    public boolean hasChildren(Object element) 
    {
        // Flat rows never expand.
        if( (fFlags & FLAG_PRESENT_FLAT) != 0 ) {  
            return false;
        }
        if( !(element instanceof PerUsage)) {
            return false;
        }
        PerUsage usage = (PerUsage)element;
        // Counts every child, while getChildren keeps only some of them, so a row can report
        // children and then return an empty array.
        if(usage.getElement().getChildren().length>0) {
            return true;
        }
        return false;
    }

    public Object[] getChildren(Object element) 
    {
        if( element instanceof PerUsage && (fFlags & FLAG_PRESENT_FLAT) == 0 ) {
            PerUsage usage = (PerUsage)element;
            ITraceElement kids[] = usage.getElement().getChildren();
            ArrayList list = new ArrayList();
            for( int i=0; i< kids.length; i++) {
                // Keeps a child that consumes CPU itself or has children of its own, so
                // intermediate nodes stay visible on the path toward consumers.
                if( fConsumingElements.contains(kids[i]) || kids[i].getChildren().length>0 ) {
                    list.add(new PerUsage(kids[i],fCache));
                }
            }
            return (PerUsage[])list.toArray(new PerUsage[list.size()]) ;                              
        }
        
        return new Object[0];
    }

    public Object getParent(Object element) 
    {
     
        // Parents are not tracked, so this always returns null.
        return null;
    }

}
