package com.brarovia.tad.tools.qml.sim.internal;

import com.brarovia.tad.tools.qml.sim.VetoToolException;

/**
 * Very simple listener for tool changes.
 */
public interface ToolClientObserver {

    /**
     * Called after a tool has been changed.
     * @param toolClient
     *            The client on which the tool has changed.
     * @param oldTool
     *            The old tool which has been replaced
     * @param newTool
     *            The tool which replaced the old tool.
     */
    void toolChanged(ToolClient toolClient, InteractiveTool oldTool, InteractiveTool newTool);

    /**
     * Called to check of a tool can be deactivated.
     * @param toolClient
     *            The tool client
     * @param oldTool
     *            The tool
     * @throws VetoToolException
     *             Throws this exception to veto a deactivation request from a new tool.
     */
    void canDeactivateTool(ToolClient toolClient, InteractiveTool oldTool) throws VetoToolException;
}
