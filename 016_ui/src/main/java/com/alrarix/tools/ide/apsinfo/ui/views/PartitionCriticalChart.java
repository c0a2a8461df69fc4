/*
 * Plots a scrolling history of each partition's critical-time share in an SWT composite. One line
 * per partition is backed by a 50-point set, pre-filled with zeros and kept in a map keyed by
 * partition name. Each refresh appends one sample per partition, and it drops the lines of
 * partitions that no longer appear. A change of target wipes every line first. Missing partition
 * info or stats clears the chart, while a null target leaves it untouched.
 */
package com.alrarix.tools.ide.apsinfo.ui.views;

import com.alrarix.tools.ide.apsinfo.core.IAPSKeyList;
import com.alrarix.tools.ide.apsinfo.core.data.APSPartitionHelper;
import com.alrarix.tools.ide.apsinfo.core.data.APSPartitionInfo;
import com.alrarix.tools.ide.apsinfo.core.data.APSPartitionStats;
import com.alrarix.tools.ide.target.core.model.ITargetDataElement;
import com.alrarix.tools.utils.ui.chart.model.FixedPoint2DSet;
import com.alrarix.tools.utils.ui.chart.plotter.ChartPlotter;
import com.alrarix.tools.utils.ui.chart.plotter.LinePlot;
import com.alrarix.tools.utils.ui.chart.plotter.Plot;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class PartitionCriticalChart extends Composite {
	
	private ChartPlotter criticalPlotter = null;
	/**
	 * Partition name to its critical-time series; plot names equal these keys without any suffix,
	 * which removePlot relies on.
	 */
	private Map<String, FixedPoint2DSet> PointSets;
	RGB[] plotColors;
    
    ITargetDataElement lastTarget = null;
        
	public PartitionCriticalChart(Composite parent, int style, RGB[] colors) {
		super(parent, style);
		
		criticalPlotter = new ChartPlotter(this, 65536);
		criticalPlotter.setTitle("Critical Time Usage");
		
		// The X range spans the 50 pre-filled points plus the sample that refresh appends at x =
		// 50.
		criticalPlotter.setXMinMax(0, 50);
		criticalPlotter.setYMinMax(0, 1000);
		criticalPlotter.showXGridLabels(false);
		criticalPlotter.setZoomOnSelection(false);
		criticalPlotter.setLayoutData(new GridData(GridData.FILL_BOTH));
		criticalPlotter.setChartAreaBackgroundColor(parent.getBackground().getRGB());
		
		PointSets = new HashMap<String, FixedPoint2DSet>(20);	
		
		plotColors = colors;
		
		this.setLayout(new GridLayout());
		this.setLayoutData(new GridData(GridData.FILL_BOTH));
	}
	
	public void refresh(ITargetDataElement target) {		
	    if ( target != null )   {
        	// A different target resets every series, so histories from two targets are never
        	// mixed on one chart.
        	if (lastTarget == null || !lastTarget.equals(target)) {
    			criticalPlotter.removeAll();
    			PointSets.clear();
    			lastTarget = target;
    		}
	        
	        APSPartitionInfo[] pinfo = (APSPartitionInfo[]) target.getData(IAPSKeyList.apsPartitionInfo);
	        APSPartitionStats[] pstats = (APSPartitionStats[]) target.getData(IAPSKeyList.apsPartitionStats);
	        // If either array is missing, the chart is emptied; the target is still remembered as
	        // lastTarget.
	        if (pinfo == null || pstats == null) {
	            criticalPlotter.removeAll();
	            PointSets.clear();
                return;
            }
	        
            Set<String> partitionNames = new HashSet<String>(pstats.length);
    		// pinfo is indexed by the stats position, so both arrays must list partitions in the
    		// same order.
    		for (int i = 0; i < pstats.length; i++) {
    		    String partitionName = APSPartitionHelper.getName(pinfo[i]);
    		    partitionNames.add(partitionName);
    		    FixedPoint2DSet pointSet = PointSets.get(partitionName);
    			if (pointSet == null) {
    				pointSet = createPointSet(partitionName, i);
    			}
    			// Each sample is the partition's critical cycles divided by its total cycles,
    			// plotted against a Y range of 0 to 1000.
    			pointSet.addPoint(50, APSPartitionHelper.getCriticalCycles2(pstats[i]) 
    			        / APSPartitionHelper.getCycles(pstats[i]), true);	
    			
    			PointSets.put(partitionName, pointSet);
    		}
    		
    		// Lines for partitions not seen in this refresh are removed from both the plotter and
    		// the map, using the iterator's remove.
    		Iterator<Map.Entry<String, FixedPoint2DSet>> it = PointSets.entrySet().iterator();
    		while (it.hasNext()) {
    		    Map.Entry<String, FixedPoint2DSet> entry = it.next();
    		    String name = entry.getKey();
    		    if(!partitionNames.contains(name)) {
    		        removePlot(criticalPlotter, name);
    		        it.remove();
    		    }
    		}
	    } 
	}

    private void removePlot(ChartPlotter plotter, String name) {
        Plot[] plots = plotter.getPlots();
        for (Plot plot : plots) {
            if (name.equals(plot.getName())) {
                plotter.remove(new Plot[] { plot });
                break;
            }
        }
    }
	
	/**
	 * Colors are taken directly by partition position, without the wrapping used by the CPU usage
	 * chart, so the color table needs an entry for every position.
	 */
	private FixedPoint2DSet createPointSet(String name, int index) {
		FixedPoint2DSet pointSet = new FixedPoint2DSet(50);

		for (int i = 0; i < 50; i++) {
			pointSet.addPoint(i, 0);
		}
		LinePlot plot = new LinePlot(criticalPlotter, 0, pointSet);
		plot.setName(name);
		plot.setColor(plotColors[index]);
		return pointSet;
	}
}
