package com.alrarix.tools.utils.ui.chart.plotter;

import com.alrarix.tools.utils.ui.chart.model.Point2DSet;

/**
 * A line plot whose area down to the x axis is filled.
 */
public class AreaPlot extends LinePlot {

	public AreaPlot(ChartPlotter plotter, int style, Point2DSet data) {
		// FILL is always added, whatever the given style.
		super(plotter, style | FILL, data);
	}
}
