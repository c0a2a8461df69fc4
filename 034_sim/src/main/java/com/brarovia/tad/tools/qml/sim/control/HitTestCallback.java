package com.brarovia.tad.tools.qml.sim.control;

// Receives the result of ToolSupport.hitTest.
public interface HitTestCallback
{

	/**
	 * The hit results are native object pointers.
	 */
	void onHit( int msgId, float x, float y, long[] hitResults );

}
