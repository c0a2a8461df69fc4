/*
 * Command handler whose tool is the shared SelectionTool.SELECTION instance.
 */
package com.brarovia.tad.tools.qml.sim.internal.command;

import com.brarovia.tad.tools.qml.sim.internal.InteractiveTool;
import com.brarovia.tad.tools.qml.sim.internal.SelectionTool;

public class SelectionHandler extends GenericToolHandler {
	@Override
	protected InteractiveTool getTool() {
		return SelectionTool.SELECTION;
	}
}
