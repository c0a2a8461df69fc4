/*
 * Stand-in for CDT managed build's IManagedProject: the managed-build side of a C/C++ project.
 */
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedProject {
	/** @return the artifact name a new configuration gets, the project name macro */
	String getDefaultArtifactName();
}
