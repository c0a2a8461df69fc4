/*
 * Hands GenericToolHandler a ZoomSupport tool, created once per handler instance and returned on
 * every getTool call.
 */
package com.brarovia.tad.tools.qml.sim.internal.command;

import com.brarovia.tad.tools.qml.sim.internal.InteractiveTool;
import com.brarovia.tad.tools.qml.sim.internal.ZoomSupport;

public class ZoomToolHandler extends GenericToolHandler {

	private ZoomSupport zoom = new ZoomSupport();

	@Override
	protected InteractiveTool getTool() {
		return zoom;
	}
}
