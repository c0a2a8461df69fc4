package com.alrarix.tools.utils.ui.chart;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.alrarix.tools.utils.ui.chart.model.FixedPoint2DSet;
import com.alrarix.tools.utils.ui.chart.model.KeyValueSet;
import com.alrarix.tools.utils.ui.chart.plotter.ChartPlotter;
import com.alrarix.tools.utils.ui.chart.plotter.LinePlot;
import com.alrarix.tools.utils.ui.chart.plotter.PiePlot;
import com.alrarix.tools.utils.ui.chart.plotter.Plot;

/** The data sets the summary and partition charts fill, and the plots drawn from them. */
class ChartDataSetTest {

	private static double[] xs(FixedPoint2DSet set) {
		double[] result = new double[set.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = set.getX(i);
		}
		return result;
	}

	@Test
	void fixedSetScrollsOldPointsOffToTheLeft() {
		List<String> events = new ArrayList<>();
		// Holds at most 4 points.
		FixedPoint2DSet set = new FixedPoint2DSet(4);
		set.addChangeListener(() -> events.add("changed"));
		for (int i = 0; i < 3; i++) {
			// Only addPoint calls passing true notify, so the three calls below give the three
			// events.
			set.addPoint(i, 0);
		}
		set.addPoint(3, 5, true);
		assertArrayEquals(new double[] { 0, 1, 2, 3 }, xs(set));
		// Once full, a new point at the last x drops the oldest y: the x positions stay 0..3 and
		// the y values shift one to the left.
		set.addPoint(3, 6, true);
		set.addPoint(3, 7, true);
		assertArrayEquals(new double[] { 0, 1, 2, 3 }, xs(set));
		assertEquals(7, set.getY(3));
		assertEquals(6, set.getY(2));
		assertEquals(5, set.getY(1));
		assertEquals(3, events.size());
	}

	@Test
	void keyValueSetKeepsKeyOrderAndReplacesValues() {
		List<String> events = new ArrayList<>();
		KeyValueSet set = new KeyValueSet();
		set.addChangeListener(() -> events.add("changed"));
		set.addValue("Idle", 30L);
		set.addValue("User", 50);
		// Passing true replaces Idle's 30 with 10, so the total is 10 + 50 = 60.
		set.addValue("Idle", 10, true);
		assertEquals(Arrays.asList("Idle", "User"), set.getKeys());
		assertEquals(10, set.getValue("Idle"));
		assertEquals(60, set.getTotal());
		// A key never added reads as 0.
		assertEquals(0, set.getValue("Kernel"));
		set.clear(true);
		assertEquals(0, set.getKeys().size());
		// Only the replacing addValue and clear(true) notified.
		assertEquals(2, events.size());
	}

	@Test
	void plotsOfAChart() {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		try {
			ChartPlotter chart = new ChartPlotter(shell, SWT.NONE);
			KeyValueSet times = new KeyValueSet();
			times.addValue("Idle", 3);
			times.addValue("User", 1);
			// One slice per key, in key order, each with its own color.
			PiePlot pie = new PiePlot(chart, 19, times, text -> text + "%");
			Plot[] slices = pie.getPlots();
			assertEquals(Arrays.asList("Idle", "User"), Stream.of(slices).map(Plot::getName).collect(Collectors.toList()));
			assertNotEquals(slices[0].getColor().getRGB(), slices[1].getColor().getRGB());
			slices[1].setColor(new RGB(1, 2, 3));
			// A color set on a slice is what getPlots reports afterwards.
			assertEquals(new RGB(1, 2, 3), pie.getPlots()[1].getColor().getRGB());
			// The chart lists the pie itself first, with no name, and then its slices.
			assertEquals(Arrays.asList(null, "Idle", "User"),
					Stream.of(chart.getPlots()).map(Plot::getName).collect(Collectors.toList()));

			chart.removeAll();
			LinePlot line = new LinePlot(chart, 0, new FixedPoint2DSet(50));
			line.setName("System Usage");
			new LinePlot(chart, 0, new FixedPoint2DSet(50)).setName("Total Usage");
			// remove takes the plots to drop and leaves the others.
			chart.remove(new Plot[] { line });
			assertEquals(Arrays.asList("Total Usage"), Stream.of(chart.getPlots()).map(Plot::getName).collect(Collectors.toList()));
			// Gives the chart a size so that redraw and update paint; the test only needs painting
			// not to throw.
			shell.setSize(300, 200);
			chart.setSize(300, 200);
			chart.redraw();
			chart.update();
		} finally {
			// Disposed in finally so a failed assertion does not leave the shell open.
			shell.dispose();
		}
	}
}
