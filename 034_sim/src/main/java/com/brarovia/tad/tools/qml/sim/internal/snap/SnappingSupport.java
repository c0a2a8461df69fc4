/*
 * Contract for the snapping service: build guidelines from object bounds, snap points to them with
 * a weighted translation, switch snapping on or off, and expose the painter that draws them.
 */
package com.brarovia.tad.tools.qml.sim.internal.snap;

import com.brarovia.tad.tools.qml.sim.control.Bounds;
import com.brarovia.tad.tools.qml.sim.geom.Point;

import java.util.EnumSet;

@SuppressWarnings("ConstantConditions")
public interface SnappingSupport {

	public static final EnumSet<Style> ANY_STYLE = EnumSet.allOf(Style.class);

	void clear();

	SnappingPainter getPainter();

	void update(long[] objectPointers, Bounds[] bounds);

	void append(long objectPointer, Bounds bounds);

	SnapResult snap(Point origin, EnumSet<SnappingSupport.Style> styles);

	SnapResult snap(EnumSet<Style> styles, Point... points);

	public boolean isActive();

	public void setActive(boolean active);

	Guideline createGuideline(Point point, Guideline.Orientation orientation);

	public static enum Style {
		OUTSIDE, INSIDE, BASELINE, BOTTOM, TOP, LEFT, RIGHT
	}

	/**
	 * Signed distance from a point or position to a guideline; SnappingSettings returns the
	 * guideline position minus the point coordinate.
	 */
	public static interface Diff {

		double diff(Guideline guideline, Point point);

		double diff(double gPosition, double pPosition);
	}

}
