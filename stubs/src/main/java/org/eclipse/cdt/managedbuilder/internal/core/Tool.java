/*
 * Stand-in for CDT managed build's Tool: a tool of a tool chain, its command, options and outputs.
 */
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.core.settings.model.ICStorageElement;
import org.eclipse.core.runtime.IConfigurationElement;

public class Tool extends HoldsOptions implements ITool {
	private String command;
	private String outputs;
	private String outputPrefix;

	Tool(IConfigurationElement element) {
		super(element);
		command = element.getAttribute("command");
		outputs = element.getAttribute("outputs");
		outputPrefix = element.getAttribute("outputPrefix");
	}

	/** A tool of a configuration's tool chain, deriving from superClass. */
	Tool(ITool superClass, String id) {
		super((BuildObject) superClass, id, null);
	}

	/** A copy of base, for a copy of its tool chain. */
	Tool(Tool base) {
		super(base.superObject(), base.getId(), null);
		copyOptions(base);
	}

	@Override
	public ITool getSuperClass() {
		return (ITool) superObject();
	}

	@Override
	public String getToolCommand() {
		return command != null ? command : getSuperClass() != null ? getSuperClass().getToolCommand() : "";
	}

	@Override
	public String[] getOutputsAttribute() {
		String result = outputs;
		if (result == null) {
			return getSuperClass() != null ? getSuperClass().getOutputsAttribute() : new String[0];
		}
		return result.isEmpty() ? new String[] { "" } : result.split(",");
	}

	@Override
	public String getOutputPrefix() {
		return outputPrefix != null ? outputPrefix : getSuperClass() != null ? getSuperClass().getOutputPrefix() : "";
	}

	void store(ICStorageElement element) {
		element.setAttribute("id", getId());
		element.setAttribute("superClass", getSuperClass().getId());
		storeOptions(element);
	}

	static Tool load(ICStorageElement element) {
		Tool result = new Tool((ITool) ManagedBuildManager.getExtensionObject(element.getAttribute("superClass")),
				element.getAttribute("id"));
		result.loadOptions(element);
		return result;
	}
}
