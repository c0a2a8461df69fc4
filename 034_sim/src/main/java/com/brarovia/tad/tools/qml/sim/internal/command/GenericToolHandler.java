/*
 * Base command handler that enables the tool chosen by a subclass on the tool client DesignUtil
 * currently returns. With no client it throws ExecutionException instead of doing nothing; on
 * success it returns null.
 */
package com.brarovia.tad.tools.qml.sim.internal.command;

import com.brarovia.tad.tools.qml.sim.internal.DesignUtil;
import com.brarovia.tad.tools.qml.sim.internal.InteractiveTool;
import com.brarovia.tad.tools.qml.sim.internal.ToolClient;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

abstract class GenericToolHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		ToolClient client = DesignUtil.getToolClient();
		if (client != null) {
			client.enableTool(getTool());
		} else {
			throw new ExecutionException("Cannot activate tool on null client."); //$NON-NLS-1$
		}
		return null;
	}
	
	protected abstract InteractiveTool getTool();
}
