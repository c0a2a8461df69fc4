package com.alrarix.tools.utils.ui.chart.plotter;

import org.eclipse.swt.graphics.GC;

import com.alrarix.tools.utils.ui.chart.model.Point2DSet;

/**
 * Joins the points of a point set with lines; with {@link #FILL} the area down to the x axis is
 * filled.
 */
public class LinePlot extends Plot {

	public LinePlot(ChartPlotter plotter, int style, Point2DSet data) {
		super(plotter, style, data);
	}

	protected Point2DSet points() {
		return (Point2DSet) data;
	}

	@Override
	double[] getXRange() {
		return range(true);
	}

	@Override
	double[] getYRange() {
		return range(false);
	}

	private double[] range(boolean x) {
		Point2DSet p = points();
		// Locks the set so size and values agree while another thread adds or shifts points.
		synchronized (p) {
			if (p.size() == 0) {
				return null;
			}
			double min = Double.MAX_VALUE;
			double max = -Double.MAX_VALUE;
			for (int i = 0; i < p.size(); i++) {
				double v = x ? p.getX(i) : p.getY(i);
				min = Math.min(min, v);
				max = Math.max(max, v);
			}
			return new double[] { min, max };
		}
	}

	@Override
	void draw(GC gc, ChartPlotter.Axes axes) {
		Point2DSet p = points();
		int[] line;
		// Pixel positions are copied under the lock so drawing does not hold up writers.
		synchronized (p) {
			line = new int[p.size() * 2];
			for (int i = 0; i < p.size(); i++) {
				line[2 * i] = axes.toX(p.getX(i));
				line[2 * i + 1] = axes.toY(p.getY(i));
			}
		}
		setLine(gc);
		// Filling needs at least two points.
		if (hasStyle(FILL) && line.length >= 4) {
			int base = axes.toY(Math.max(axes.yMin, Math.min(axes.yMax, 0)));
			int[] polygon = new int[line.length + 4];
			System.arraycopy(line, 0, polygon, 0, line.length);
			// Closes the shape down to the baseline: points (10, 50), (20, 40) with base 100 add
			// (20, 100) and (10, 100).
			polygon[line.length] = line[line.length - 2];
			polygon[line.length + 1] = base;
			polygon[line.length + 2] = line[0];
			polygon[line.length + 3] = base;
			gc.setAlpha(hasStyle(TRANSLUCENT) ? 128 : 255);
			gc.fillPolygon(polygon);
			// Restores full opacity for the outline and later drawing.
			gc.setAlpha(255);
		}
		gc.drawPolyline(line);
		if (hasStyle(LABELS) && plotter.isShowDataLabels()) {
			for (int i = 0; i + 1 < line.length; i += 2) {
				gc.drawString(format(p.getY(i / 2)), line[i] + 2, line[i + 1] - gc.getFontMetrics().getHeight(), true);
			}
		}
	}
}
