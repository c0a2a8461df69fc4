/*
 * Single-method callback that receives a Throwable to report.
 */
package com.brarovia.tad.tools.qml.sim;

public interface RenderThreadExceptionCallback {
	void onException(Throwable t);
}
