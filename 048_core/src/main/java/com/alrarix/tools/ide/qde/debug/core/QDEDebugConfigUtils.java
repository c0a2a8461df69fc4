package com.alrarix.tools.ide.qde.debug.core;

import com.alrarix.tools.ide.target.core.model.ITargetDataElement;

/**
 * Debugger settings of launch configurations.
 */
public class QDEDebugConfigUtils {

	/**
	 * @param target the selected target's system element, or null when none is selected
	 * @return the id of the debugger command factory for the target; every target takes the
	 *         target command factory
	 */
	public static String getPreferredMICommandFactoryID(ITargetDataElement target) {
		// The result is the same whether or not a target is selected, so callers may pass null.
		return QDEDebugCorePlugin.getQNXCommandFactoryID();
	}
}
