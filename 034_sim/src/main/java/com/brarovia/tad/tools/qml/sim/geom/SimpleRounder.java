/*
 * Converts between numeric precisions for the float geometry classes, rounding up to int or
 * narrowing double to float.
 */
package com.brarovia.tad.tools.qml.sim.geom;

public class SimpleRounder {
	public static int asInt(float f) {
		// Ceiling rounds toward positive infinity: 1.2 gives 2, -1.5 gives -1.
		return (int) Math.ceil(f);
	}
	
	public static float asFloat(double f) {
		return (float) f;
	}
}
