/*
 * Stand-in for CDT managed build's IBuilder: how a configuration is built, with make in its build
 * folder, with the make targets of its build attributes.
 */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.runtime.CoreException;

public interface IBuilder extends IBuildObject {
	/** Build attribute: the make target of an incremental (and full) build. */
	String BUILD_TARGET_INCREMENTAL = "org.eclipse.cdt.make.core.build.target.inc";
	/** Build attribute: the make target of an automatic build. */
	String BUILD_TARGET_AUTO = "org.eclipse.cdt.make.core.build.target.auto";
	/** Build attribute: the make target of a clean. */
	String BUILD_TARGET_CLEAN = "org.eclipse.cdt.make.core.build.target.clean";
	/** Build attribute: whether an automatic build runs make. */
	String BUILD_AUTO_ENABLED = "org.eclipse.cdt.make.core.enableAutoBuild";

	IBuilder getSuperClass();

	/** @return the build folder, with ${workspace_loc:...} and the configuration's macros */
	String getBuildPath();

	/** @param path the build folder, or null for the default one */
	void setBuildPath(String path);

	boolean isManagedBuildOn();

	void setManagedBuildOn(boolean on) throws CoreException;

	String getCommand();

	String getBuildAttribute(String name, String defaultValue);

	void setBuildAttribute(String name, String value) throws CoreException;

	boolean isParallelBuildOn();

	void setParallelBuildOn(boolean on) throws CoreException;
}
