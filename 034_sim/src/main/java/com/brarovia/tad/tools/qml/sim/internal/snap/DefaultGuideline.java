/*
 * Concrete guideline with no behavior beyond AbstractGuideline; SnappingSupportImpl creates these.
 */
package com.brarovia.tad.tools.qml.sim.internal.snap;

class DefaultGuideline extends AbstractGuideline {

	DefaultGuideline(Orientation orientation) {
		super(orientation);
	}

}
