package com.alrarix.tools.utils.ui.chart.plotter;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;

import com.alrarix.tools.utils.ui.chart.model.KeyValueSet;

/**
 * A pie of a key-value set: one slice per key, named after the key and coloured from the chart's
 * palette; the slices are its {@link #getPlots() plots}.
 */
public class PiePlot extends Plot {

	/** Turns the text of a slice's value label into the text shown. */
	public interface PiePlotLabelProvider {
		String getText(String text);
	}

	private final PiePlotLabelProvider labelProvider;
	private final List<Slice> slices = new ArrayList<>();

	public PiePlot(ChartPlotter plotter, int style, KeyValueSet data) {
		this(plotter, style, data, null);
	}

	public PiePlot(ChartPlotter plotter, int style, KeyValueSet data, PiePlotLabelProvider labelProvider) {
		super(plotter, style, data);
		this.labelProvider = labelProvider;
	}

	private KeyValueSet values() {
		return (KeyValueSet) data;
	}

	/** Keeps one slice per key of the data, in key order. */
	private synchronized List<Slice> slices() {
		// Reuses the slice of each existing key so it keeps its colour; new keys take the next
		// palette colour, and slices of keys that are gone are dropped.
		List<Object> keys = values().getKeys();
		List<Slice> result = new ArrayList<>();
		for (Object key : keys) {
			Slice slice = null;
			for (Slice next : slices) {
				// Keys are unique, so at most one slice matches.
				slice = next.key.equals(key) ? next : slice;
			}
			result.add(slice != null ? slice : new Slice(key, plotter.nextColor()));
		}
		slices.clear();
		slices.addAll(result);
		return result;
	}

	@Override
	public Plot[] getPlots() {
		return slices().toArray(new Plot[0]);
	}

	@Override
	boolean isXY() {
		return false;
	}

	@Override
	double[] getXRange() {
		return null;
	}

	@Override
	double[] getYRange() {
		return null;
	}

	@Override
	void draw(GC gc, ChartPlotter.Axes axes) {
	}

	@Override
	void draw(GC gc, Rectangle area) {
		double total = values().getTotal();
		// Two pixels less than the smaller side; nothing is drawn when the total is not positive
		// or the area too small.
		int size = Math.min(area.width, area.height) - 2;
		if (total <= 0 || size <= 0) {
			return;
		}
		Rectangle pie = new Rectangle(area.x + (area.width - size) / 2, area.y + (area.height - size) / 2, size, size);
		// SWT angles run counter-clockwise from three o'clock; starting at 90 with negative arcs
		// lays slices clockwise from twelve o'clock.
		double start = 90;
		for (Slice next : slices()) {
			double value = values().getValue(next.key);
			double angle = 360 * value / total;
			next.setLine(gc);
			gc.fillArc(pie.x, pie.y, pie.width, pie.height, (int) Math.round(start), (int) -Math.round(angle));
			if (hasStyle(OUTLINE)) {
				gc.setForeground(plotter.getForeground());
				gc.drawArc(pie.x, pie.y, pie.width, pie.height, (int) Math.round(start), (int) -Math.round(angle));
			}
			if (hasStyle(LABELS) && plotter.isShowDataLabels() && value > 0) {
				// With PERCENT, a value of 25 out of a total of 200 shows as 12.5.
				String text = format(hasStyle(PERCENT) ? 100 * value / total : value);
				text = labelProvider == null ? text : labelProvider.getText(text);
				double middle = Math.toRadians(start - angle / 2);
				Point extent = gc.textExtent(text);
				// The label sits two thirds of the radius out along the slice's middle; sine is
				// subtracted because screen y grows downward.
				int x = pie.x + size / 2 + (int) (Math.cos(middle) * size / 3) - extent.x / 2;
				int y = pie.y + size / 2 - (int) (Math.sin(middle) * size / 3) - extent.y / 2;
				gc.setForeground(plotter.getForeground());
				gc.drawString(text, x, y, true);
			}
			start -= angle;
		}
	}

	/** One slice, named after its key. */
	private final class Slice extends Plot {
		final Object key;

		Slice(Object key, RGB rgb) {
			// A slice has no data of its own and shares the pie's style; the pie draws it.
			super(PiePlot.this.plotter, PiePlot.this.style, null, rgb);
			this.key = key;
			name = String.valueOf(key);
		}

		@Override
		double[] getXRange() {
			return null;
		}

		@Override
		double[] getYRange() {
			return null;
		}

		@Override
		void draw(GC gc, ChartPlotter.Axes axes) {
		}
	}
}
