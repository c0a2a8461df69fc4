/*
 * Stand-in for CDT managed build's Builder: the make command, build folder, make targets and
 * switches (managed build, parallel build) of a configuration.
 */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.core.settings.model.ICStorageElement;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IConfigurationElement;

public class Builder extends BuildObject implements IBuilder {
	private IConfiguration configuration;
	private String command;
	private String buildPath;
	private Boolean managedBuildOn;
	private Boolean parallelBuildOn;
	private final Map<String, String> attributes = new LinkedHashMap<>();

	Builder(IConfigurationElement element) {
		super(element);
		// Only these attributes are read here; CDT's builder also reads others, such as arguments,
		// which it puts after the command.
		command = element.getAttribute("command");
		buildPath = element.getAttribute("buildPath");
		if (element.getAttribute("isManagedBuildOn") != null) {
			managedBuildOn = Boolean.valueOf(element.getAttribute("isManagedBuildOn"));
		}
	}

	/** The builder of configuration, deriving from superClass. */
	Builder(IConfiguration configuration, IBuilder superClass, String id, String name) {
		super((BuildObject) superClass, id, name);
		this.configuration = configuration;
	}

	/** A copy of base for the copy of its configuration. */
	Builder(IConfiguration configuration, Builder base) {
		super(base.superObject(), base.getId(), base.name);
		this.configuration = configuration;
		command = base.command;
		buildPath = base.buildPath;
		managedBuildOn = base.managedBuildOn;
		parallelBuildOn = base.parallelBuildOn;
		attributes.putAll(base.attributes);
	}

	@Override
	public IBuilder getSuperClass() {
		return (IBuilder) superObject();
	}

	@Override
	public String getBuildPath() {
		if (buildPath != null) {
			return buildPath;
		}
		IResource project = configuration == null ? null : configuration.getOwner();
		if (project == null) {
			return getSuperClass() != null ? getSuperClass().getBuildPath() : null;
		}
		// the project folder, or for a managed build a folder named after the configuration in it
		String result = "${workspace_loc:/" + project.getName() + "}";
		return isManagedBuildOn() ? result + "/" + configuration.getName() : result;
	}

	@Override
	public void setBuildPath(String path) {
		buildPath = path;
	}

	@Override
	public boolean isManagedBuildOn() {
		return managedBuildOn != null ? managedBuildOn : getSuperClass() == null || getSuperClass().isManagedBuildOn();
	}

	@Override
	public void setManagedBuildOn(boolean on) {
		managedBuildOn = on;
	}

	@Override
	public String getCommand() {
		return command != null ? command : getSuperClass() != null ? getSuperClass().getCommand() : "make";
	}

	@Override
	public String getBuildAttribute(String attribute, String defaultValue) {
		String result = attributes.get(attribute);
		if (result == null && getSuperClass() != null) {
			result = getSuperClass().getBuildAttribute(attribute, null);
		}
		return result != null ? result : defaultValue;
	}

	@Override
	public void setBuildAttribute(String attribute, String value) {
		attributes.put(attribute, value);
	}

	@Override
	public boolean isParallelBuildOn() {
		return parallelBuildOn != null ? parallelBuildOn : getSuperClass() != null && getSuperClass().isParallelBuildOn();
	}

	@Override
	public void setParallelBuildOn(boolean on) {
		parallelBuildOn = on;
	}

	void store(ICStorageElement element) {
		element.setAttribute("id", getId());
		element.setAttribute("name", getName());
		element.setAttribute("superClass", getSuperClass().getId());
		if (buildPath != null) {
			element.setAttribute("buildPath", buildPath);
		}
		if (managedBuildOn != null) {
			element.setAttribute("managedBuildOn", managedBuildOn.toString());
		}
		if (parallelBuildOn != null) {
			element.setAttribute("parallelBuildOn", parallelBuildOn.toString());
		}
		for (Map.Entry<String, String> next : attributes.entrySet()) {
			ICStorageElement child = element.createChild("attribute");
			child.setAttribute("name", next.getKey());
			child.setAttribute("value", next.getValue());
		}
	}

	static Builder load(IConfiguration configuration, ICStorageElement element) {
		Builder result = new Builder(configuration,
				(IBuilder) ManagedBuildManager.getExtensionObject(element.getAttribute("superClass")),
				element.getAttribute("id"), element.getAttribute("name"));
		result.buildPath = element.getAttribute("buildPath");
		if (element.getAttribute("managedBuildOn") != null) {
			result.managedBuildOn = Boolean.valueOf(element.getAttribute("managedBuildOn"));
		}
		if (element.getAttribute("parallelBuildOn") != null) {
			result.parallelBuildOn = Boolean.valueOf(element.getAttribute("parallelBuildOn"));
		}
		for (ICStorageElement next : element.getChildrenByName("attribute")) {
			result.attributes.put(next.getAttribute("name"), next.getAttribute("value"));
		}
		return result;
	}
}
