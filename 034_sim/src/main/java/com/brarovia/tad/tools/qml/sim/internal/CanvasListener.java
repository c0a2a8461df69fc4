package com.brarovia.tad.tools.qml.sim.internal;

/**
 * Canvas listener gets notified when render has been finished.
 */
public interface CanvasListener {
	/**
	 * Called when render of a frame is finished.
	 * 
	 * @param error
	 *            error of the render, if any.
	 */
	void frameFinished(Exception error);
}
