package com.alrarix.tools.ide.qde.ui.launch;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;

/**
 * The settings tab of a tool contributed on com.alrarix.tools.ide.qde.debug.core.launchTools: it
 * is shown inside the Tools tab under the tool's name.
 */
public abstract class QDEAbstractToolLaunchTab extends AbstractLaunchConfigurationTab implements IExecutableExtension {

	private String toolId;
	private String name = ""; //$NON-NLS-1$

	@Override
	public void setInitializationData(IConfigurationElement config, String propertyName, Object data) {
		// Both values come from the tool's extension element.
		toolId = config.getAttribute("id"); //$NON-NLS-1$
		String toolName = config.getAttribute("name"); //$NON-NLS-1$
		// The name falls back to the id; it is null only when the element has neither.
		name = toolName == null ? toolId : toolName;
	}

	/** @return the id of the tool this tab sets up */
	public String getToolId() {
		return toolId;
	}

	@Override
	public String getName() {
		return name;
	}
}
