/*
 * Stand-in for CDT managed build's ToolChain: the tools, tool-chain options and builder that a
 * configuration builds with.
 */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.core.settings.model.ICStorageElement;
import org.eclipse.core.runtime.IConfigurationElement;

public class ToolChain extends HoldsOptions implements IToolChain {
	private final List<Tool> ownTools = new ArrayList<>();
	private Builder builder;
	private String binaryParser;

	/** An extension tool chain; its tools and builder are extension objects too. */
	ToolChain(IConfigurationElement element, List<BuildObject> found) {
		super(element);
		for (IConfigurationElement next : element.getChildren("tool")) {
			Tool tool = new Tool(next);
			ownTools.add(tool);
			found.add(tool);
		}
		for (IConfigurationElement next : element.getChildren("builder")) {
			builder = new Builder(next);
			found.add(builder);
		}
		for (IConfigurationElement next : element.getChildren("targetPlatform")) {
			binaryParser = next.getAttribute("binaryParser");
		}
		found.add(this);
		found.addAll(ownOptions);
		for (Tool next : ownTools) {
			found.addAll(next.ownOptions);
		}
	}

	/** A configuration's tool chain deriving from superClass, with a tool for each of its tools. */
	ToolChain(IToolChain superClass, String id) {
		super((BuildObject) superClass, id, null);
		for (ITool next : superClass.getTools()) {
			ownTools.add(new Tool(next, ManagedBuildManager.calculateChildId(next.getId(), null)));
		}
	}

	/** A copy of a configuration's tool chain. */
	ToolChain(ToolChain base) {
		super(base.superObject(), base.getId(), null);
		copyOptions(base);
		for (Tool next : base.ownTools) {
			ownTools.add(new Tool(next));
		}
	}

	private ToolChain(IToolChain superClass, String id, boolean empty) {
		super((BuildObject) superClass, id, null);
	}

	@Override
	public IToolChain getSuperClass() {
		return (IToolChain) superObject();
	}

	List<Tool> getToolList() {
		ToolChain parent = (ToolChain) superObject();
		return merge(parent == null ? Collections.<Tool>emptyList() : parent.getToolList(), ownTools);
	}

	@Override
	public ITool[] getTools() {
		return getToolList().toArray(new ITool[0]);
	}

	@Override
	public IBuilder getBuilder() {
		return builder != null ? builder : getSuperClass() != null ? getSuperClass().getBuilder() : null;
	}

	/** The ids of the binary parsers that its target platform names (';'-separated), or its superclass's. */
	String[] getBinaryParserIds() {
		return binaryParser != null ? binaryParser.split(";")
				: getSuperClass() != null ? ((ToolChain) getSuperClass()).getBinaryParserIds() : new String[0];
	}

	void store(ICStorageElement element) {
		element.setAttribute("id", getId());
		element.setAttribute("superClass", getSuperClass().getId());
		storeOptions(element);
		for (Tool next : ownTools) {
			next.store(element.createChild("tool"));
		}
	}

	static ToolChain load(ICStorageElement element) {
		ToolChain result = new ToolChain(
				(IToolChain) ManagedBuildManager.getExtensionObject(element.getAttribute("superClass")),
				element.getAttribute("id"), true);
		result.loadOptions(element);
		for (ICStorageElement next : element.getChildrenByName("tool")) {
			result.ownTools.add(Tool.load(next));
		}
		return result;
	}
}
