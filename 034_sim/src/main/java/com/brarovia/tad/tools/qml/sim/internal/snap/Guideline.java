/*
 * Declares what the snapping code asks of a guideline: its axis and position, proximity tests, and
 * snapping a point, plus a nested enum that maps points onto an axis.
 */
package com.brarovia.tad.tools.qml.sim.internal.snap;

import com.brarovia.tad.tools.qml.sim.geom.Point;

import java.util.EnumSet;

@SuppressWarnings("ConstantConditions")
public interface Guideline {

	public static enum Orientation {
		HORIZONTAL, VERTICAL;

		/**
		 * A horizontal guideline has a constant y, so HORIZONTAL reads p.y and VERTICAL reads p.x.
		 */
		double convert(Point p) {
			switch (this) {
				case HORIZONTAL:
					return p.y;
				case VERTICAL:
					return p.x;
				default:
					throw new IllegalStateException(String.format("Cannot convert point [%f, %f] into unsupported orientation %s.", p.x, p.y, this));
			}
		}

		Orientation opposite() {
			if (this == VERTICAL) {
				return HORIZONTAL;
			} else if (this == HORIZONTAL) {
				return VERTICAL;
			} else {
				return this;
			}
		}

	}

	boolean isNearby(Point point, EnumSet<SnappingSupport.Style> styles);

	Point snap(Point point);

	double getPosition();

	Orientation getOrientation();

	boolean isNearby(Point point);

	boolean isVisible();

}
