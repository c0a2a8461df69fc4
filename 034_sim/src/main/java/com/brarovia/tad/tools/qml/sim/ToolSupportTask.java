package com.brarovia.tad.tools.qml.sim;

import com.brarovia.tad.tools.qml.sim.control.ToolSupport;

/**
 * Interface wrapping tasks that performed in context of <code>ToolSupport</code>.
 */
public interface ToolSupportTask {

	/**
	 * Run task in context of <code>ToolSupport</code>
	 * @param toolSupport Instance of <code>ToolSupport</code>
	 */
	public void run(ToolSupport toolSupport);
}
