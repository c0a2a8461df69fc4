/*
 * Callback pair notified when an interactive tool is activated or deactivated.
 */
package com.brarovia.tad.tools.qml.sim.internal;

public interface InteractiveToolObserver {
	public void activated();
	public void deactivated();
}
