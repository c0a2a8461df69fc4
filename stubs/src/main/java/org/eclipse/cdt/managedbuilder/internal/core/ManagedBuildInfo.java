/*
 * Stand-in for CDT managed build's ManagedBuildInfo: the managed-build information of a project,
 * here its managed project (nothing in this program reads it back).
 */
package org.eclipse.cdt.managedbuilder.internal.core;

public class ManagedBuildInfo {
	private ManagedProject managedProject;

	public void setManagedProject(ManagedProject project) {
		managedProject = project;
	}
}
