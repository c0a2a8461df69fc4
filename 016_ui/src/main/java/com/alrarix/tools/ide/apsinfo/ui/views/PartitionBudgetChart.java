/*
 * Draws each partition's budget share as a pie chart inside an SWT composite that fills its parent
 * grid cell. The constructor builds the chart plotter and keeps the caller's color table. Each
 * call to refresh removes every existing plot, rebuilds a name-to-percent data set from the
 * target's partition info, and then colors the new slices by partition ID. When the target is null
 * or has no partitions, the chart is left empty and the data set is released.
 */
package com.alrarix.tools.ide.apsinfo.ui.views;

import com.alrarix.tools.ide.apsinfo.core.IAPSKeyList;
import com.alrarix.tools.ide.apsinfo.core.data.APSPartitionHelper;
import com.alrarix.tools.ide.apsinfo.core.data.APSPartitionInfo;
import com.alrarix.tools.ide.target.core.model.ITargetDataElement;
import com.alrarix.tools.utils.ui.chart.model.KeyValueSet;
import com.alrarix.tools.utils.ui.chart.plotter.ChartPlotter;
import com.alrarix.tools.utils.ui.chart.plotter.PiePlot;
import com.alrarix.tools.utils.ui.chart.plotter.Plot;

import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class PartitionBudgetChart extends Composite {

    private ChartPlotter partitionBudgetPlotter = null;

    KeyValueSet budgetSet;

    PiePlot budgetPlot;

    RGB[] plotColors;

    public PartitionBudgetChart(Composite parent, int style, RGB[] colors) {
        super(parent, style);

        partitionBudgetPlotter = new ChartPlotter(this, 65536);
        partitionBudgetPlotter.setTitle("Partition Budgets");

        partitionBudgetPlotter.setLayoutData(new GridData(GridData.FILL_BOTH));
        // The chart and plot areas both take the parent's background color, so the pie sits on the
        // surrounding view's color.
        partitionBudgetPlotter.setChartAreaBackgroundColor(parent
                .getBackground().getRGB());
        partitionBudgetPlotter.setPlotAreaBackgroundColor(parent
                .getBackground().getRGB());

        this.setLayout(new GridLayout());
        this
                .setLayoutData(new GridData(GridData.FILL_BOTH));
        plotColors = colors;
    }

    public void refresh(ITargetDataElement target) {

        APSPartitionInfo[] partitions = null;
        if (target != null) {
            // update PartitionInfo
            partitions = (APSPartitionInfo[]) target
                    .getData(IAPSKeyList.apsPartitionInfo);
            
        }

        // Plots are removed before rebuilding so that a refresh does not add a second pie on top
        // of the previous one; with no data, this step alone leaves the chart blank.
        partitionBudgetPlotter.removeAll();
        if (partitions != null && partitions.length > 0) {
            budgetSet = new KeyValueSet();

            for (int i = 0; i < partitions.length; i++) {
                budgetSet.addValue(APSPartitionHelper.getName(partitions[i]),
                        APSPartitionHelper.getBudgetPercent(partitions[i]), true);
            }

            // we create a new label provider and give it our custom code for
            // percentage
            PiePlot.PiePlotLabelProvider percentageLabelProvider = new PiePlot.PiePlotLabelProvider() {
                // Appends a percent sign to each slice label, so a label of 25 becomes 25%.
                public String getText(String text) {
                    StringBuffer buf = new StringBuffer(text.length() + 1);
                    buf.append(text);
                    buf.append("%");
                    return buf.toString();

                }
            };

            budgetPlot = new PiePlot(partitionBudgetPlotter,
                    19, budgetSet,
                    percentageLabelProvider);

            Plot[] slices = budgetPlot.getPlots();
            // Slices are matched back to partitions by name and colored by partition ID; for
            // example, a partition with ID 2 takes plotColors[2]. The color table must therefore
            // have an entry for every ID in use. If two partitions share a name, the later
            // partition's color is applied last and wins.
            for (int i = 0; i < slices.length; i++) {
                for (int j = 0; j < partitions.length; j++) {
                    if (slices[i].getName().equals(
                            APSPartitionHelper.getName(partitions[j]))) {
                        slices[i].setColor(plotColors[APSPartitionHelper
                                .getID(partitions[j])]);
                    }
                }

            }
        } else {
            // The previous set is cleared before its reference is dropped; the next refresh that
            // has data builds a fresh set.
            if (budgetSet != null) {
                budgetSet.clear(true);
            }
            budgetSet = null;
        }

    }
}
