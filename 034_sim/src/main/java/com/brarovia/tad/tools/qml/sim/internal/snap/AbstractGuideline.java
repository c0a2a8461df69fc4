/*
 * Holds one snapping guideline: a coordinate on one axis, plus the extent along the other axis
 * covered by the node rectangles attached to it. A point is nearby when its coordinate on the
 * guideline's axis lies within the shared SnappingSettings range, and snap moves only that
 * coordinate onto the line. SnappingSupportImpl widens start and end through appendNodeRectangle,
 * and SnappingPainter reads them to size the drawn line. Equality and hashing use orientation and
 * position only, so two guidelines at the same place count as one set entry whatever their
 * extents.
 */
package com.brarovia.tad.tools.qml.sim.internal.snap;

import com.brarovia.tad.tools.qml.sim.control.Bounds;
import com.brarovia.tad.tools.qml.sim.control.NativeObject;
import com.brarovia.tad.tools.qml.sim.geom.Point;
import com.brarovia.tad.tools.qml.sim.internal.MathUtil;

import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicBoolean;

abstract class AbstractGuideline implements Guideline, Comparable<Guideline> {

	protected double position;
	protected final AtomicBoolean visible = new AtomicBoolean(false);
	protected final Orientation orientation;
	/**
	 * Start and end begin at the extreme ints so the first updateBorders call sets both of them.
	 */
	protected int start = Integer.MAX_VALUE;
	protected int end = Integer.MIN_VALUE;

	protected AbstractGuideline(Orientation orientation) {
		this.orientation = orientation;
	}

	public boolean isNearby(Point point) {
		return isNearby(point, SnappingSupport.ANY_STYLE);
	}

	public boolean isNearby(Point point, EnumSet<SnappingSupport.Style> styles) {
		SnappingSettings ss = SnappingSettings.get();
		// Inclusive test on position minus coordinate: with range 5, a vertical guideline at 100
		// matches x from 95 to 105.
		if (Math.abs(ss.diff(position, orientation.convert(point))) <= ss.getSnappingRange()) {
			return true;
		}
		return false;
	}

	public boolean isVisible() {
		return visible.get();
	}

	public Point snap(Point point) {
		Point result = new Point(point.x, point.y);
		if (!isNearby(point)) {
			return result;
		}
		// Position is truncated to int; a vertical guideline at 100 moves (97, 40) to (100, 40).
		if (orientation == Orientation.VERTICAL) {
			result.x = (int) position;
		} else if (orientation == Orientation.HORIZONTAL) {
			result.y = (int) position;
		}
		return result;
	}

	public Orientation getOrientation() {
		return orientation;
	}

	void setPosition(Point point) {
		position = orientation.convert(point);
	}

	public double getPosition() {
		return position;
	}

	final void appendNodeRectangle(NativeObject node, Bounds rect) {
		if (rect == null || node == null) {
			return;
		} else {
			Point location = rect.origin();
			updateBorders(location);
			location = MathUtil.point(rect.right(), rect.bottom());
			updateBorders(location);
		}
	}

	private void updateBorders(Point location) {
		// Measures on the other axis, so a vertical guideline tracks the y span of its nodes; the
		// values are truncated to int.
		double border = orientation.opposite().convert(location);
		if (border > end) {
			end = (int) border;
		}
		if (border < start) {
			start = (int) border;
		}
	}

	@Override
	public int compareTo(Guideline o) {
		if (o.getOrientation() == orientation) {
			// The arguments are swapped, so guidelines sort by descending position.
			return Double.compare(o.getPosition(), this.position);
		}
		throw new IllegalArgumentException("Cannot compare guidelines with different orientations.");
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof AbstractGuideline)) return false;

		AbstractGuideline that = (AbstractGuideline) o;

		if (Double.compare(that.position, position) != 0) return false;
		if (orientation != that.orientation) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result;
		long temp;
		result = orientation.hashCode();
		// -0.0 == +0.0 holds, so both zero positions take the 0L branch.
		temp = position != +0.0d ? Double.doubleToLongBits(position) : 0L;
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

}
