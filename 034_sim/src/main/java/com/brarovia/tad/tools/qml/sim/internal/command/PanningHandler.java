/*
 * Command handler whose tool is the shared PanningHelper.PANNING_TOOL instance.
 */
package com.brarovia.tad.tools.qml.sim.internal.command;

import com.brarovia.tad.tools.qml.sim.internal.InteractiveTool;
import com.brarovia.tad.tools.qml.sim.internal.PanningHelper;

public class PanningHandler extends GenericToolHandler {
	@Override
	protected InteractiveTool getTool() {
		return PanningHelper.PANNING_TOOL;
	}
}
