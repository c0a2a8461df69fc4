package com.brarovia.tad.tools.qml.profiler.ui.internal.model;

/**
 * Mode of moving to the next span.
 * BY_DURATION will move to the span with next (or previous) duration
 * BY_TIMESTAMP will move to the next (or previous) spans in the current thread
 */
public enum TraverseMode {
	BY_TIMESTAMP, BY_DURATION
}
