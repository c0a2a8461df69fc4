package com.alrarix.tools.utils.ui.chart.plotter;

import java.util.List;

import org.eclipse.swt.graphics.GC;

import com.alrarix.tools.utils.ui.chart.model.KeyValueSet;

/**
 * One bar for each key of a key-value set, the n-th key at x = n.
 */
public class BarPlot extends Plot {

	private static final double WIDTH = 0.8;

	public BarPlot(ChartPlotter plotter, int style, KeyValueSet data) {
		super(plotter, style, data);
	}

	private KeyValueSet values() {
		return (KeyValueSet) data;
	}

	@Override
	double[] getXRange() {
		int n = values().getKeys().size();
		// Half a bar's width beyond the outer bars: 3 keys give [-0.4, 2.4].
		return n == 0 ? null : new double[] { -WIDTH / 2, n - 1 + WIDTH / 2 };
	}

	@Override
	double[] getYRange() {
		List<Object> keys = values().getKeys();
		if (keys.isEmpty()) {
			return null;
		}
		// Starting at 0 keeps the baseline in range, so every bar has a visible base.
		double min = 0;
		double max = 0;
		for (Object next : keys) {
			min = Math.min(min, values().getValue(next));
			max = Math.max(max, values().getValue(next));
		}
		return new double[] { min, max };
	}

	@Override
	void draw(GC gc, ChartPlotter.Axes axes) {
		setLine(gc);
		List<Object> keys = values().getKeys();
		// The baseline is clamped into the visible y range, so bars still start at an edge when a
		// fixed y range leaves out 0.
		int zero = axes.toY(Math.max(axes.yMin, Math.min(axes.yMax, 0)));
		for (int i = 0; i < keys.size(); i++) {
			double value = values().getValue(keys.get(i));
			int left = axes.toX(i - WIDTH / 2);
			// At least one pixel wide however far the x range is zoomed out.
			int width = Math.max(1, axes.toX(i + WIDTH / 2) - left);
			int top = axes.toY(value);
			int y = Math.min(top, zero);
			// Negative values hang below the baseline.
			int height = Math.abs(zero - top);
			if (hasStyle(FILL)) {
				gc.fillRectangle(left, y, width, height);
			} else {
				gc.drawRectangle(left, y, width, height);
			}
			if (hasStyle(LABELS) && plotter.isShowDataLabels()) {
				gc.drawString(format(value), left, y - gc.getFontMetrics().getHeight(), true);
			}
		}
	}
}
