/*
 * Check-box action for the shared SelectionTool.SELECTION tool, built on AbstractToolAction with
 * the given text, image and tool client; its constructor also sets setCheckOnToolActivation to
 * true.
 */
package com.brarovia.tad.tools.qml.sim.internal.command;

import com.brarovia.tad.tools.qml.sim.internal.InteractiveTool;
import com.brarovia.tad.tools.qml.sim.internal.SelectionTool;
import com.brarovia.tad.tools.qml.sim.internal.ToolClient;

import org.eclipse.jface.resource.ImageDescriptor;

public class SelectionToolAction extends AbstractToolAction {
	public SelectionToolAction(String text, ImageDescriptor image, ToolClient client) {
		super(text, AS_CHECK_BOX, image, client);
		setCheckOnToolActivation(true);
	}

	@Override
	protected InteractiveTool getTool() {
		return SelectionTool.SELECTION;
	}
}
