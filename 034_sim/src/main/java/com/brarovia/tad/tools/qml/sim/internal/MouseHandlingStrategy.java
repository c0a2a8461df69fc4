/*
 * Contract for one mouse interaction of the selection tool. Each method receives the SWT event,
 * the tool, its shared SelectionData and the ToolClient. isApplicable lets a caller decide whether
 * this strategy handles the event. activate and deactivate are lifecycle hooks, and mouseMoved and
 * mouseUp handle the events.
 */
package com.brarovia.tad.tools.qml.sim.internal;

import com.brarovia.tad.tools.qml.sim.internal.SelectionTool.SelectionData;

import java.util.logging.Logger;

import org.eclipse.swt.widgets.Event;

public interface MouseHandlingStrategy {

    final static Logger logger = Logger.getLogger("simulator.tool.mouse");

    // events
    public void mouseMoved(Event ev, SelectionTool tool, SelectionData data, ToolClient client);

    public void mouseUp(Event e, SelectionTool t, SelectionData d, ToolClient c);
    
    // lifecycle
    public void activate(Event ev, SelectionTool tool, SelectionData data, ToolClient client);

       
    public void deactivate(Event ev, SelectionTool tool, SelectionData data, ToolClient client);

    public boolean isApplicable(Event ev, SelectionTool tool, SelectionData data, ToolClient client);
}
