/*
 * Carries a snap outcome: the x and y translation, the guidelines snapped to, and the moved
 * points.
 */
package com.brarovia.tad.tools.qml.sim.internal.snap;

import com.brarovia.tad.tools.qml.sim.geom.Point;

public class SnapResult {

	public final double translateX;
	public final double translateY;
	public final Guideline[] snappedTo;
	public final Point[] points;

	SnapResult(double translateX, double translateY, Guideline[] snappedTo, Point... points) {
		this.translateX = translateX;
		this.translateY = translateY;
		this.snappedTo = snappedTo;
		this.points = points;
	}

	public SnapResult(Point... points) {
		// No translation and no guidelines; the points are kept as given.
		this(0, 0, new Guideline[0], points);
	}

}
