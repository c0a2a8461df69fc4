package com.brarovia.tad.tools.qml.sim.internal;

/**
 * An InteractiveTool registers a controller with the ToolContext in activateTool(ToolContext)
 * and removes it again in deactivateTool()
 *
 */
public interface InteractiveTool {
	/**
	 * Activate the tool by adding a controller to toolContext
	 * @param toolContext
	 */
	public void activateTool(ToolContext toolContext) throws Exception;
	
	/**
	 * If the controller is active, disable it by removing the controller from toolContext
	 */
	public void deactivateTool();
	/**
	 * @return event types to be sent to the controller in poll mode.
	 */
	public int[] getEventTypes();
	
	/**
	 * Reload resources and otherwise reinitialize.
	 */
	public void reload();
	

}
