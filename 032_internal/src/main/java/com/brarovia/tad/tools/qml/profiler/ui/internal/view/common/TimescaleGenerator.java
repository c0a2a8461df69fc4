/*
 * Picks the nanosecond step between timescale labels so that the widest label, plus a gap, fits
 * within one step at the current zoom. It remembers the last step to skip recomputing it.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.view.common;

import com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils.TimeUtils;

import org.eclipse.draw2d.Label;

class TimescaleGenerator {

	// reference to the label for calculating the width of the timestamps
	final private Label mLabel;

	// layout parameters
	private long mScaleBegin;
	private long mScaleSize;
	private double mScale;

	//temporarily used
	private long mOldScaleSize;
	private long mOldScaleStep;
	private int mOldPoints;

	final private int mLabelOffset;

	TimescaleGenerator(Label labelWidthUtil, int labelOffset) {
		mLabel = labelWidthUtil;
		mLabelOffset = labelOffset;
	}

	private long pointsToNanoseconds(int value) {
		return (long)(value / mScale);
	}

	/**
	 * Measures the labels for the scale's first and last timestamps with the given step and
	 * returns the wider width plus four label offsets.
	 */
	private int getPointsPerScaleLabel(int points, long scaleBegin, long timeStep) {
		// we must find the maximum number a scale label can be to avoid overlaps
		mLabel.setText(TimeUtils.getScaleTimestampAsString(mScaleBegin, timeStep));
		int result = mLabel.getPreferredSize().width;
		mLabel.setText(TimeUtils.getScaleTimestampAsString(mScaleBegin + mScaleSize, timeStep));
		if(mLabel.getPreferredSize().width > result) {
			result = mLabel.getPreferredSize().width;
		}
		result += 4 * mLabelOffset; // a small gap
		return result;
	}

	/**
	 * Returns the divisor that brings the span down to at most 10 by repeated division by ten.
	 * Spans over an hour are first divided by 3600, and spans over ten minutes by 60. For example,
	 * 4 s (4e9 ns) gives 1e9 and 2 h gives 3600 * 1e9.
	 */
	private long getNaturalScale(long timeSize) {
		final long mul_h = 3600;
		final long  mul_m = 60 ;

		long current_div = 1;

		// more than one hour in nanoseconds
		if( timeSize > (mul_h * 1000 * 1000 * 1000)) {
			timeSize /= mul_h;
			current_div *= mul_h;
		}
		// more than ten minutes in nanoseconds
		else if(timeSize > (10 * mul_m * 1000 * 1000 * 1000)) {
			timeSize /= mul_m;
			current_div *= mul_m;
		}

		while( timeSize > 10) {
			timeSize /= 10;
			current_div *= 10;
		}

		return current_div; // nanoseconds per scale step
	}

	long getScaleStepAsTime(int points, long scaleBegin, long scaleSize, double scale) {

		// Only scale size and point count are compared, so a changed begin or zoom alone returns
		// the previous step.
		if(mOldScaleSize == scaleSize &&
				mOldPoints == points) {
			return mOldScaleStep;
		}

		mScaleBegin	= scaleBegin;
		mScaleSize = scaleSize;
		mScale = scale;

		long current_div = getNaturalScale(mScaleSize);
		int estimated_points = getPointsPerScaleLabel(points, scaleBegin, current_div);

		double requestedDivisor = pointsToNanoseconds(estimated_points);

		// Doubling and then halving leaves the step within a factor of two of the span that one
		// label needs.
		while(requestedDivisor >= current_div * 2) {
			current_div *= 2;
		}

		while (requestedDivisor <= current_div / 2 && current_div > 0) {
			current_div /= 2;
		}
		// Labels may widen with the new step's format, so a final check doubles the step once
		// more.
		if(getPointsPerScaleLabel(points, scaleBegin, current_div) > estimated_points) {
			current_div*=2;
		}

		mOldScaleStep = current_div;
		mOldScaleSize = scaleSize;
		mOldPoints = points;

		return current_div;
	}
}
