package com.brarovia.tad.tools.qml.sim;

import java.nio.ByteBuffer;

/**
 * Callback object that gets notified when rendering thread finishes
 * rendering of a frame
 */
public interface ToolsApplicationEngineCallback {
	
	/**
	 * This method is called from renderer when rendering of a single frame ends.
	 * 
	 * @param pixels Buffer with the rendered pixel data
	 * @param frameMarker If multiple rendering commands are pending, then some become ignored.
	 * This marker represents index of command that has been rendered
	 * @param width Width of the rendering
	 * @param height Height of the rendering. 
	 */
	public void frameRendered(ByteBuffer pixels, int frameMarker, int width, int height);
	
	/**
	 * Method polled at start of each frame. If delegate indicates that rendering should
	 * stop, engine will stop rendering.
	 * 
	 * @return true if engine should stop rendering
	 */
	public boolean renderingDisabled();
	
	/**
	 * Method invoked when thread goes to stop. It's called
	 * even right before the thread exits its {@link com.brarovia.tad.tools.qml.sim.CsApplicationEngineThread#run } method 
	 */
	public void onShuttingDown();
}
