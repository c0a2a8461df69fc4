/*
 * Plots a scrolling history of CPU usage per partition, as a percentage of the scheduling window,
 * alongside each partition's budget line and a total-usage line. Each series is a 50-point set,
 * pre-filled with zeros, that is backed by a line plot. The sets are kept in two maps keyed by
 * partition name so that each refresh appends one sample to the right series. A refresh for a
 * different target wipes every series. Partitions that disappear from the data lose both of their
 * lines. If any of the three data items is missing, the whole chart is cleared.
 */
package com.alrarix.tools.ide.apsinfo.ui.views;

import com.alrarix.tools.ide.apsinfo.core.IAPSKeyList;
import com.alrarix.tools.ide.apsinfo.core.data.APSParameters;
import com.alrarix.tools.ide.apsinfo.core.data.APSPartitionHelper;
import com.alrarix.tools.ide.apsinfo.core.data.APSPartitionInfo;
import com.alrarix.tools.ide.apsinfo.core.data.APSPartitionStats;
import com.alrarix.tools.ide.apsinfo.core.data.APSSystemHelper;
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

public class PartitionCPUUsageChart extends Composite {

    /**
     * Usage and total lines share style 1, while budget lines use style 2, so that each
     * partition's budget can be told apart from its usage in the same color.
     */
    private static final int CPU_USAGE_LINE_STYLE = 1;

    private static final int BUDGET_LINE_STYLE = 2;

    private static final int TOTAL_USAGE_LINE_STYLE = 1;

    private static final String USAGE_LABEL_SUFFIX = " Usage";

    private static final String BUDGET_LABEL_SUFFIX = " Budget";

    private static final String TOTAL_USAGE_LABEL = "Total Usage";

    private ChartPlotter percentCPUPlotter = null;

    /**
     * Partition name to usage series; this map also holds the total series under
     * TOTAL_USAGE_LABEL, which the removal loop in refresh skips explicitly.
     */
    private HashMap<String, FixedPoint2DSet> partitionCpuUsagePointSets;

    private HashMap<String, FixedPoint2DSet> partitionBudgetPointSets;

    RGB[] plotColors;

    /**
     * Remembers the target the series belong to, so that switching targets starts every series
     * over instead of mixing histories.
     */
    ITargetDataElement lastTarget = null;
    
    public PartitionCPUUsageChart(Composite parent, int style, RGB[] colors) {
        super(parent, style);

        percentCPUPlotter = new ChartPlotter(this, 65536);
        percentCPUPlotter.setTitle("CPU Usage");

        // The X range 0 to 49 matches the 50 zero points placed at x = 0..49 by createPointSet.
        percentCPUPlotter.setXMinMax(0, 49);
        percentCPUPlotter.setYMinMax(0, 100);
        percentCPUPlotter.showXGridLabels(false);
        percentCPUPlotter.setZoomOnSelection(false);
        percentCPUPlotter.setLayoutData(new GridData(GridData.FILL_BOTH));
        percentCPUPlotter.setChartAreaBackgroundColor(parent.getBackground()
                .getRGB());

        partitionCpuUsagePointSets = new HashMap<String, FixedPoint2DSet>(20);

        partitionBudgetPointSets = new HashMap<String, FixedPoint2DSet>(20);
        
        plotColors = colors;
        
        this.setLayout(new GridLayout());
        this
                .setLayoutData(new GridData(GridData.FILL_BOTH));

    }

    public void refresh(ITargetDataElement target) {

        // A null target returns early and leaves the last plotted content on screen.
        if ( target == null )
            return;
        
        if ( lastTarget == null || !lastTarget.equals(target) ){
            percentCPUPlotter.removeAll();
            partitionCpuUsagePointSets.clear();
            partitionBudgetPointSets.clear();
            lastTarget = target;
        }
        
        
        APSPartitionInfo[] pinfo = (APSPartitionInfo[]) target.getData(IAPSKeyList.apsPartitionInfo);
        APSPartitionStats[] pstats = (APSPartitionStats[]) target.getData(IAPSKeyList.apsPartitionStats);
        APSParameters params = (APSParameters) target.getData(IAPSKeyList.apsSystemInfo);

        // All three items are needed: the stats give the cycles, the info gives names and budgets,
        // and the parameters give the window size.
        if (params != null && pstats != null && pinfo != null) {

            Set<String> partitionNames = new HashSet<String>(pstats.length);
            double total = 0;
            // The loop indexes pinfo and pstats with the same i, so both arrays must list
            // partitions in the same order, and pinfo must be at least as long as pstats.
            for (int i = 0; i < pstats.length; i++) {

                String partitionName = APSPartitionHelper.getName(pinfo[i]);
                partitionNames.add(partitionName);

                // Update CPU usage plot
                FixedPoint2DSet cpuUsagePointSet = partitionCpuUsagePointSets.get(partitionName);
                if (cpuUsagePointSet == null) {
                    // The last color is reserved for the total line, so partition colors wrap over
                    // the others. With 5 colors, partition 4 gets color 4 % 4 = 0, and the total
                    // uses color 4. The table needs at least two colors, because one color would
                    // make the modulus zero.
                    cpuUsagePointSet = createPointSet(partitionName
                            + USAGE_LABEL_SUFFIX, plotColors[i
                            % (plotColors.length - 1)], CPU_USAGE_LINE_STYLE);
                }
                // Usage percent is runtime cycles over window size times 100; for example, 250
                // cycles in a window of 1000 gives 25.0. The same value is added to total.
                cpuUsagePointSet.addPoint(50, (double) APSPartitionHelper
                        .getRuntimeCycles2(pstats[i])
                        / APSSystemHelper.getWindowSize2(params) * 100d, true);
                total += (double) APSPartitionHelper
                .getRuntimeCycles2(pstats[i])
                / APSSystemHelper.getWindowSize2(params) * 100d;
                partitionCpuUsagePointSets.put(partitionName, cpuUsagePointSet);

                // Update budget plot
                FixedPoint2DSet budgetPointSet = partitionBudgetPointSets
                        .get(partitionName);
                if (budgetPointSet == null) {
                    budgetPointSet = createPointSet(partitionName
                            + BUDGET_LABEL_SUFFIX, plotColors[i
                            % (plotColors.length - 1)], BUDGET_LINE_STYLE);
                }
                budgetPointSet.addPoint(50, APSPartitionHelper
                        .getBudgetPercent(pinfo[i]), true);
                partitionBudgetPointSets.put(partitionName, budgetPointSet);

            }

            // Remove old plots
            Iterator<Map.Entry<String, FixedPoint2DSet>> it = partitionCpuUsagePointSets
                    .entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, FixedPoint2DSet> entry = it.next();
                String name = entry.getKey();            
                // A partition absent from this refresh loses both its usage and budget lines; the
                // iterator's remove is used so that the map can shrink while it is being walked.
                if (!TOTAL_USAGE_LABEL.equals(name) && !partitionNames.contains(name)) {
                    removePlot(percentCPUPlotter, name + USAGE_LABEL_SUFFIX);
                    it.remove();
                    removePlot(percentCPUPlotter, name + BUDGET_LABEL_SUFFIX);
                    partitionBudgetPointSets.remove(name);
                }
            }
            
            // Update Total Percent CPU Usage Plot
            FixedPoint2DSet pointSet = partitionCpuUsagePointSets
                    .get(TOTAL_USAGE_LABEL);
            // The total series is created on first use with the reserved last color, and it then
            // receives the sum of all partition percentages.
            if (pointSet == null) {
                pointSet = createPointSet(TOTAL_USAGE_LABEL,
                        plotColors[plotColors.length - 1], TOTAL_USAGE_LINE_STYLE);
            }
            pointSet
                    .addPoint(50,
                            total,
                            true);
            partitionCpuUsagePointSets.put(TOTAL_USAGE_LABEL, pointSet);

        } else {
            percentCPUPlotter.removeAll();
            partitionCpuUsagePointSets.clear();
            partitionBudgetPointSets.clear();
        }
    }

    /**
     * Removes only the first plot whose name matches exactly; if no plot matches, nothing changes.
     */
    private void removePlot(ChartPlotter plotter, String name) {
        Plot[] plots = plotter.getPlots();
        for (Plot plot : plots) {
            if (name.equals(plot.getName())) {
                plotter.remove(new Plot[] { plot });
                break;
            }
        }
    }

    private FixedPoint2DSet createPointSet(String name, RGB color, int lineStyle) {
        // Each new series starts with 50 zero samples at x = 0..49, so a new line begins flat at 0
        // instead of empty.
        FixedPoint2DSet pointSet = new FixedPoint2DSet(51);
        for (int i = 0; i < 50; i++) {
            pointSet.addPoint(i, 0);
        }
        LinePlot plot = new LinePlot(percentCPUPlotter, 0, pointSet);
        plot.setName(name);
        plot.setColor(color);
        plot.setLineStyle(lineStyle);
        return pointSet;
    }
}
