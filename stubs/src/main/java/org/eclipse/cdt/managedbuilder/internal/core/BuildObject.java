/*
 * Stand-in for CDT managed build's base of the build model: an id, a name and the object this one
 * derives from (its superclass), from which it inherits what it does not set itself. Objects from
 * the build definitions of plug-ins are extension objects; a project's configurations hold
 * instances made from them.
 */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.runtime.IConfigurationElement;

public abstract class BuildObject implements IBuildObject {
	protected String id;
	protected String name;
	private String superClassId;
	private BuildObject superClass;
	private final boolean extension;

	/** An extension object, read from a build-definitions element. */
	protected BuildObject(IConfigurationElement element) {
		this.id = element.getAttribute("id");
		this.name = element.getAttribute("name");
		this.superClassId = element.getAttribute("superClass");
		this.extension = true;
	}

	/** An instance deriving from superClass. */
	protected BuildObject(BuildObject superClass, String id, String name) {
		this.superClass = superClass;
		this.superClassId = superClass == null ? null : superClass.getId();
		this.id = id;
		this.name = name;
		this.extension = false;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		BuildObject parent = superObject();
		return name != null ? name : parent != null ? parent.getName() : id;
	}

	public boolean isExtensionElement() {
		return extension;
	}

	protected BuildObject superObject() {
		if (superClass == null && superClassId != null) {
			superClass = ManagedBuildManager.getExtensionObject(superClassId);
		}
		return superClass;
	}

	/** @return whether this object is, or derives from, the object with the given id */
	public boolean isA(String baseId) {
		for (BuildObject next = this; next != null; next = next.superObject()) {
			if (next.getId().equals(baseId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The inherited objects with the own ones put in: an own object replaces the inherited one it
	 * derives from, others are added.
	 */
	protected static <T extends BuildObject> List<T> merge(List<T> inherited, List<T> own) {
		List<T> result = new ArrayList<>(inherited);
		for (T next : own) {
			int i = 0;
			while (i < result.size() && !next.isA(result.get(i).getId())) {
				i++;
			}
			if (i < result.size()) {
				result.set(i, next);
			} else {
				result.add(next);
			}
		}
		return result;
	}

	/** Reads a build-definitions element into found: the objects it defines, with those inside them. */
	public static void readExtension(IConfigurationElement element, List<BuildObject> found) {
		switch (element.getName()) {
		case "configuration":
			new Configuration(element, found);
			break;
		case "toolChain":
			new ToolChain(element, found);
			break;
		case "tool":
			Tool tool = new Tool(element);
			found.add(tool);
			found.addAll(tool.ownOptions);
			break;
		case "builder":
			found.add(new Builder(element));
			break;
		// Other elements, such as projectType, are skipped in this stub; CDT reads them too.
		default:
			break;
		}
	}

	@Override
	public String toString() {
		return getId();
	}
}
