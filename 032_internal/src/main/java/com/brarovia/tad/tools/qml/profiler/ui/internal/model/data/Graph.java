package com.brarovia.tad.tools.qml.profiler.ui.internal.model.data;

import java.util.ArrayList;
import java.util.List;

public class Graph {
	private final List<Integer> points;
	private final long timeStep;
	private final String name;
	private int minPoint;
	private int maxPoint;

	public Graph(String name, long timeStep) {
		this.name = name;
		this.timeStep = timeStep;
		points = new ArrayList<Integer>();
		// The minimum and maximum start at 0, so they always include zero even if every point is
		// positive or negative.
		minPoint = 0;
		maxPoint = 0;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the timeStep
	 */
	public long getTimeStep() {
		return timeStep;
	}

	public long getMaxTimestamp() {
		// One point per time step. Example: 3 points at a step of 1000000000 give 3000000000,
		// which is exclusive in getSample.
		return points.size() * timeStep;
	}

	/**
	 * @return the minPoint
	 */
	public int getMinPoint() {
		return minPoint;
	}

	/**
	 * @return the maxPoint
	 */
	public int getMaxPoint() {
		return maxPoint;
	}

	/**
	 * Get graph sample for specified timestamp.
	 */
	public int getSample(long time) {
		if (time < 0 || time >= getMaxTimestamp()) {
			throw new IllegalArgumentException(String.format("Time %d out of range <0,%d> ", time, getMaxTimestamp())); //$NON-NLS-1$
		}
		// The integer division picks the bucket holding the time; the range check above keeps the
		// index inside the list.
		int index = (int) (time / timeStep);
		return points.get(index);
	}

	/**
	 * Add new point at the end
	 * 
	 * @param v
	 *            the new point to graph
	 */
	void addPoint(int v) {
		points.add(v);
		if (v < minPoint) {
			minPoint = v;
		}
		if (v > maxPoint) {
			maxPoint = v;
		}
	}
}
