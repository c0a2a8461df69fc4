package com.alrarix.tools.utils.ui.chart.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Points (x, y) in the order added, for line and area plots.
 */
public class Point2DSet extends DataSet {

	/**
	 * Guarded by this set's monitor; code that combines size() with getX or getY must hold it
	 * across the calls to see one state.
	 */
	protected final List<double[]> points = new ArrayList<>();

	public void addPoint(double x, double y) {
		addPoint(x, y, false);
	}

	public synchronized void addPoint(double x, double y, boolean notify) {
		points.add(new double[] { x, y });
		changed(notify);
	}

	public synchronized int size() {
		return points.size();
	}

	public synchronized double getX(int index) {
		return points.get(index)[0];
	}

	public synchronized double getY(int index) {
		return points.get(index)[1];
	}
}
