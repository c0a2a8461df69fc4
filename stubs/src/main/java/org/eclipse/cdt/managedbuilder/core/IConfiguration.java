/*
 * Stand-in for CDT managed build's IConfiguration: one build configuration of a project, with its
 * tool chain and tools, builder, artifact and source entries.
 */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.cdt.core.settings.model.ICSourceEntry;
import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.cdt.managedbuilder.buildproperties.IBuildObjectProperties;
import org.eclipse.cdt.managedbuilder.buildproperties.IBuildPropertyValue;
import org.eclipse.core.resources.IResource;

public interface IConfiguration extends IBuildObject {
	/** @return the (extension) configuration this one was made from, or null */
	IConfiguration getParent();

	/** @return the project */
	IResource getOwner();

	IToolChain getToolChain();

	ITool[] getTools();

	/** @return the tools that are or derive from the tool with this id */
	ITool[] getToolsBySuperClassId(String id);

	IFolderInfo getRootFolderInfo();

	IBuilder getBuilder();

	/** @return the configuration's own builder, made from the inherited one on first use */
	IBuilder getEditableBuilder();

	boolean isManagedBuildOn();

	String getArtifactName();

	void setArtifactName(String name);

	String getArtifactExtension();

	/** @return the prefix of the tool that makes files with this extension, e.g. "lib" for "so" */
	String getOutputPrefix(String outputExtension);

	IBuildPropertyValue getBuildArtefactType();

	void setBuildArtefactType(String id) throws BuildException;

	IBuildObjectProperties getBuildProperties();

	ICSourceEntry[] getSourceEntries();

	void setSourceEntries(ICSourceEntry[] entries);

	/** @return the data that the configuration's C/C++ description wraps */
	CConfigurationData getConfigurationData();
}
