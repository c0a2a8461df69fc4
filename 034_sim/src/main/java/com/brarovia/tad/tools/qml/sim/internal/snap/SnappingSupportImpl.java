/*
 * Keeps the guidelines derived from object bounds and snaps points to them. append wraps each
 * pointer in a NativeObject. For every point of its bounds, it reuses an existing vertical and
 * horizontal guideline within range or creates one, widening its extent with those bounds. snap
 * scores each guideline against each point with the SnappingSettings weights, takes the heaviest
 * on each axis, and shifts all points by the same translation. SnappingPainter reads both sets
 * through getDebugGuidelines.
 */
package com.brarovia.tad.tools.qml.sim.internal.snap;

import com.brarovia.tad.tools.qml.sim.control.Bounds;
import com.brarovia.tad.tools.qml.sim.control.NativeObject;
import com.brarovia.tad.tools.qml.sim.geom.Point;
import com.brarovia.tad.tools.qml.sim.internal.MathUtil;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

@SuppressWarnings("ConstantConditions")
public class SnappingSupportImpl implements SnappingSupport {
	
	/**
	 * While false, snap returns the points unchanged.
	 */
	private boolean active = true;

	/**
	 * Insertion-ordered, so on equal weights the earliest guideline wins; membership follows
	 * equals, that is, position plus orientation.
	 */
	private final Set<Guideline> horizontal = new LinkedHashSet<Guideline>();
	private final Set<Guideline> vertical = new LinkedHashSet<Guideline>();

	private final SnappingPainter painter;

	SnappingSupportImpl(SnappingPainter painter) {
		this.painter = painter;
	}

	public static SnappingSupport create(SnappingPainter painter) {
		return new SnappingSupportImpl(painter);
	}

	@Override
	public void clear() {
		synchronized (this) {
			horizontal.clear();
			vertical.clear();
		}
		// The painter is cleared after this lock is released.
		painter.clear();
	}

	@Override
	public SnapResult snap(Point origin, EnumSet<Style> style) {
		return this.snap(style, origin);
	}

	@Override
	public SnapResult snap(EnumSet<Style> style, Point... points) {
		if (!active) return new SnapResult(points);
		Object[] verticalResult = snapImpl(style, points, vertical);
		Object[] horizontalResult = snapImpl(style, points, horizontal);
		// Vertical guidelines fix x, so the vertical winner gives tx and the horizontal winner
		// gives ty; a vertical guideline at 100 and a point at x 97 give tx 3.
		float tx = ((Number) verticalResult[0]).floatValue();
		float ty = ((Number) horizontalResult[0]).floatValue();
		Point[] snapped = new Point[points.length];
		Point translation = new Point(tx, ty);
		for (int i = 0; i < points.length; i++) {
			Point snap = new Point(points[i].x, points[i].y);
			snap = MathUtil.translate(snap, translation, 1.0f);
			snapped[i] = snap;
		}
		// Index 0 is the vertical guideline and index 1 the horizontal one; either is null when
		// nothing was in range.
		return new SnapResult(tx, ty, new Guideline[] {(Guideline)verticalResult[1], (Guideline)horizontalResult[1]}, snapped);
	}

	// Result layout: { translation, guideline, weight }
	private Object[] snapImpl(EnumSet<Style> style, Point[] points, Set<Guideline> guidelines) {
		Object[] result = new Object[] { 0d, null, 0d };
		double maxWeight = 0.0d;
		for (Point point : points) {
			Object[] test = snapImpl(style, point, guidelines);
			// Strictly greater, so among equal weights the first point wins; if no point hits, the
			// result stays at zero translation and no guideline.
			if (((Double)test[2]) > maxWeight) {
				result = test;
				maxWeight = (Double)test[2];
			}
		}
		return result;
	}

	private Object[] snapImpl(EnumSet<Style> style, Point point, Set<Guideline> guidelines) {
		Object[] result = new Object[] { 0d, null, 0d };
		double oldW = 0.0d;
		SnappingSettings ss = SnappingSettings.get();
		for (Guideline guideline : guidelines) {
			// Weight shrinks as the rounded distance grows, so the nearest guideline wins, and the
			// earlier one wins on ties.
			if (guideline.isNearby(point, style)) {
				double w = ss.getSnappingWeight(guideline, point);
				if (w > oldW) {
					oldW = w;
					result = new Object[] { ss.diff(guideline, point), guideline, w };
				}
			}
		}
		return result;
	}
	
	@Override
	public boolean isActive() {
		return active;
	}
	
	@Override
	public void setActive(boolean active) {
		this.active = active;
	}

	@Override
	public Guideline createGuideline(Point point, Guideline.Orientation orientation) {
		final DefaultGuideline g = new DefaultGuideline(orientation);
		g.setPosition(point);
		if (orientation == Guideline.Orientation.HORIZONTAL) {
			this.horizontal.add(g);
		} else if (orientation == Guideline.Orientation.VERTICAL) {
			this.vertical.add(g);
		}
		return g;
	}

	private void createGuideline(NativeObject node, Bounds rec) {
		Set<Guideline> vertical;
		Set<Guideline> horizontal;
		synchronized (this) {
			// These are read-only views of the live sets, not copies, so the lookups below see
			// guidelines added earlier in this call.
			vertical = Collections.unmodifiableSet(this.vertical);
			horizontal = Collections.unmodifiableSet(this.horizontal);
		}
		if (rec == null || node == null) {
			return;
		} else {
			Point[] points = MathUtil.toPoints(rec, false);
			for (Point point : points) {
				// Returns the vertical guideline, then the horizontal one; a missing one is
				// created and added to its set at once, so later points of the same bounds find
				// it.
				Guideline[] guidelines = createGuidelinesIfNotExists(point, vertical, horizontal);
				for (Guideline guideline : guidelines) {
					if (guideline instanceof AbstractGuideline) {
						final AbstractGuideline abstractGuideline = (AbstractGuideline) guideline;
						// Extends the guideline's span across its nodes, which sizes the painter's
						// line.
						abstractGuideline.appendNodeRectangle(node, rec);
					}
				}
				synchronized (this) {
					this.vertical.add(guidelines[0]);
					this.horizontal.add(guidelines[1]);
				}
			}
		}
	}

	private Guideline[] createGuidelinesIfNotExists(Point location, Set<Guideline> verticals, Set<Guideline> horizontals) {
		Guideline vertical = checkGuideline(location, verticals, Guideline.Orientation.VERTICAL, true);
		Guideline horizontal = checkGuideline(location, horizontals, Guideline.Orientation.HORIZONTAL, true);
		return new Guideline[] {vertical, horizontal};
	}

	private Guideline checkGuideline(Point point, Set<Guideline> guidelines, Guideline.Orientation orientation, boolean createIfNotExists) {
		for (Guideline guideline : guidelines) {
			if (orientation == guideline.getOrientation()) {
				// The first guideline in insertion order that is within range is reused, so bounds
				// points closer together than the range share one guideline.
				if (guideline.isNearby(point)) {
					return guideline;
				}
			}
		}
		if (createIfNotExists) {
			// Creates the guideline at the point's own coordinate and adds it to the matching set.
			return createGuideline(point, orientation);
		}
		return null;
	}

	@Override
	public SnappingPainter getPainter() {
		return painter;
	}

	@Override
	public void update(long[] objectPointers, Bounds[] bounds) {
		// Pairs pointers and bounds by index, so bounds must be at least as long as
		// objectPointers.
		for (int i = 0; i < objectPointers.length; i++) {
			append(objectPointers[i], bounds[i]);
		}
	}

	@Override
	public void append(long objectPointer, Bounds bounds) {
		createGuideline(new NativeObject(objectPointer), bounds);
	}

	public List<Guideline> getDebugGuidelines() {
		// A new list on each call: all vertical guidelines, then all horizontal ones, which
		// SnappingPainter draws in gray.
		final List<Guideline> result = new LinkedList<Guideline>();
		result.addAll(vertical);
		result.addAll(horizontal);
		return result;
	}

}
