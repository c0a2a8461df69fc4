package com.alrarix.tools.bbt.internal.core.sdk;

import com.alrarix.tools.bbt.core.model.BlackBerryTabletXML;
import com.alrarix.tools.bbt.core.sdk.IBBTConfiguration;

import org.eclipse.core.resources.IProject;

/**
 * Base of the configurations: the descriptor, project and parent they belong to, and the lookup
 * of a child by name.
 */
public abstract class BBTConfiguration implements IBBTConfiguration {

	private final BlackBerryTabletXML root;
	private final IProject project;
	private final IBBTConfiguration parent;

	protected BBTConfiguration(BlackBerryTabletXML root, IProject project, IBBTConfiguration parent) {
		this.root = root;
		this.project = project;
		this.parent = parent;
	}

	@Override
	public BlackBerryTabletXML getBlackBerryTabletXML() {
		return root;
	}

	public IProject getProject() {
		return project;
	}

	@Override
	public IBBTConfiguration getParent() {
		return parent;
	}

	@Override
	public IBBTConfiguration getChild(String name) {
		for (IBBTConfiguration next : getChildren()) {
			// Children without a name never match. With duplicate names, the first child wins.
			if (next.getName() != null && next.getName().equals(name)) {
				return next;
			}
		}
		return null;
	}
}
