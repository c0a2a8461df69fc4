/*
 * Stand-in for CDT managed build's ManagedProject: the managed-build side of a C/C++ project
 * description, owner of its configurations.
 */
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.core.resources.IResource;

public class ManagedProject implements IManagedProject {
	private final IResource owner;

	public ManagedProject(ICProjectDescription description) {
		owner = description == null ? null : description.getProject();
	}

	@Override
	public String getDefaultArtifactName() {
		return "${ProjName}";
	}

	public IResource getOwner() {
		return owner;
	}
}
