package com.alrarix.tools.utils.ui.chart.model;

/**
 * Points of a strip chart that holds at most a fixed number of them. Adding to a full set drops
 * the oldest point and moves the rest left by its distance to the next, so new points added at
 * the same x scroll the older ones off to the left.
 */
public class FixedPoint2DSet extends Point2DSet {

	private final int capacity;

	public FixedPoint2DSet(int capacity) {
		this.capacity = capacity;
	}

	@Override
	public synchronized void addPoint(double x, double y, boolean notify) {
		// A capacity of zero or less never drops points.
		if (capacity > 0 && points.size() >= capacity) {
			double[] oldest = points.remove(0);
			// Example: x values 0, 1, 2 and capacity 3: dropping 0 shifts the rest by 1 to 0, 1,
			// and a new point at 2 gives 0, 1, 2 again.
			double shift = points.isEmpty() ? 0 : points.get(0)[0] - oldest[0];
			for (double[] next : points) {
				// Changes the stored arrays in place.
				next[0] -= shift;
			}
		}
		super.addPoint(x, y, notify);
	}
}
