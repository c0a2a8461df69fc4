/*
 * Shared singleton, created with range 5, that holds the snapping range and a symmetric weight
 * table built from it. It measures the signed distance from a point to a guideline as position
 * minus coordinate.
 */
package com.brarovia.tad.tools.qml.sim.internal.snap;

import com.brarovia.tad.tools.qml.sim.geom.Point;

/**
 * Internal utility class. Keeps settings specific for delicate calculations. <br/>
 * This is singleton. Please see the getter for use. <br/>
 * Calculator of relative diff values from different sources. <br/>
 */
final class SnappingSettings implements SnappingSupport.Diff {

	private static final SnappingSettings settings = new SnappingSettings(5);

	private static final double ZERO = 0d;
	private static final double ONE = 1f;
	private static final double RANGE_MAX = 100;

	private int snappingRange;
	private double[] weights;

	private SnappingSettings(int snappingRange) {
		setSnappingRange(snappingRange);
	}

	static SnappingSettings get() {
		return settings;
	}

	// Preferable range is <0, 100>
	int getSnappingRange() {
		return snappingRange;
	}

	public void setSnappingRange(int snappingRange) {
		// Any change rebuilds weights and affects isNearby for every AbstractGuideline, since they
		// all read this instance.
		if (snappingRange < 0 || snappingRange > RANGE_MAX) {
			throw new IllegalArgumentException("Requested snapping is out of range. Allowed range is <0, 100>.");
		}
		this.snappingRange = snappingRange;
		int indexRange = snappingRange << 1;
		// One weight for each whole-unit offset from -range to +range, so range 0 gives the single
		// weight 1.
		weights = new double[indexRange + 1];
		/* weights grow linearly towards the middle index and are symmetric,
		 * e.g. snappingRange = 2 gives [1/3, 2/3, 1, 2/3, 1/3]
		 * */
		double wFactor = ONE / (snappingRange + 1);
		for (int i = 0; i < (snappingRange + 1); ++i) {
			double weight = (i == snappingRange) ? ONE : (i + 1) * wFactor;
			weights[i] = weight;
			weights[(indexRange - i)] = weight;
		}
	}

	double getSnappingWeight(Guideline g, Point p) {
		if (!g.isNearby(p)) {
			return ZERO;
		}
		if (g instanceof AbstractGuideline) {
			AbstractGuideline ag = (AbstractGuideline) g;
			double diff = getDiff().diff(ag.getPosition(), g.getOrientation().convert(p));
			if (diff < -snappingRange || diff > snappingRange) {
				return ZERO;
			}
			// With range 5, position 100 and coordinate 97, diff is 3, the index is 8 and the
			// weight is 3/6 = 0.5; an exact hit gives index 5 and weight 1.
			int index = (int) (snappingRange + Math.round(diff));
			return weights[index];
		}
		// Guideline types other than AbstractGuideline that report nearby get full weight.
		return ONE;
	}

	@Override
	public double diff(double value1, double value2) {
		return value1 - value2;
	}

	@Override
	public double diff(Guideline g, Point p) {
		if (g instanceof AbstractGuideline) {
			AbstractGuideline ag = (AbstractGuideline) g;
			return diff(ag.position, ag.orientation.convert(p));
		}
		if (g instanceof SnappingSupport.Diff) {
			SnappingSupport.Diff diff = (SnappingSupport.Diff) g;
			return diff.diff(g, p);
		}
		// Fallback: measure how far snap moves the point along the axis, which is zero when the
		// point is out of range.
		Point snap = g.snap(p);
		return (g.getOrientation().convert(snap) - g.getOrientation().convert(p));
	}

	public SnappingSupport.Diff getDiff() {
		return this;
	}

}
