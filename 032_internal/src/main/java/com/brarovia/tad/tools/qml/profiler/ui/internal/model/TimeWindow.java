package com.brarovia.tad.tools.qml.profiler.ui.internal.model;

/**
 * Class that represent time interval [start, start+length]
 * Used to pass change event in one parameter
 *
 */
public class TimeWindow {

	private final long begin;
	private final long size;

	public TimeWindow(long begin, long size) {
		this.begin = begin;
		this.size = size;
	}

	public long getBegin() {
		return begin;
	}

	public long getSize() {
		return size;
	}
}
