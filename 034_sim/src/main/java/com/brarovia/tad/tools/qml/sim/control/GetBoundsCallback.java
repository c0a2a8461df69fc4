package com.brarovia.tad.tools.qml.sim.control;

// Receives the result of ToolSupport.getBounds.
public interface GetBoundsCallback
{
	/**
	 * The bounds array lines up by index with nativeObjects.
	 */
	void bounds( int messageId, long[] nativeObjects, Bounds[] bounds );
}
