/*
 * Stand-in for CDT managed build's Configuration. An extension configuration (from build
 * definitions) names its artifact type and extension and the tool chain with the option values it
 * sets; a project's configuration is made from one (or from a tool chain alone) and keeps its
 * own tool chain, builder, artifact name and option values, and its source entries in the C/C++
 * configuration data that its description wraps.
 */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.settings.model.CSourceEntry;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICSettingEntry;
import org.eclipse.cdt.core.settings.model.ICSourceEntry;
import org.eclipse.cdt.core.settings.model.ICStorageElement;
import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.cdt.core.settings.model.util.CDataUtil;
import org.eclipse.cdt.managedbuilder.buildproperties.IBuildObjectProperties;
import org.eclipse.cdt.managedbuilder.buildproperties.IBuildProperty;
import org.eclipse.cdt.managedbuilder.buildproperties.IBuildPropertyValue;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IFolderInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.dataprovider.BuildConfigurationData;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Path;

public class Configuration extends BuildObject implements IConfiguration {
	/** The id of the build property naming what a configuration makes. */
	public static final String ARTEFACT_TYPE = "org.eclipse.cdt.build.core.buildArtefactType";

	private ManagedProject managedProject;
	private ToolChain toolChain;
	private Builder builder;
	private String artifactName;
	private String artifactExtension;
	private String artefactType;
	private ICConfigurationDescription description;
	private BuildConfigurationData data;

	/** An extension configuration and its tool chain. */
	Configuration(IConfigurationElement element, List<BuildObject> found) {
		super(element);
		artifactExtension = element.getAttribute("artifactExtension");
		artefactType = element.getAttribute("buildArtefactType");
		for (IConfigurationElement next : element.getChildren("toolChain")) {
			toolChain = new ToolChain(next, found);
		}
		found.add(this);
	}

	/**
	 * A configuration of project made from parent: an extension configuration, whose settings it
	 * inherits, or another configuration of a project, which it copies.
	 *
	 * @param cloneChildren unused: the tool chain is always copied or derived
	 * @param temporary unused
	 */
	public Configuration(ManagedProject project, Configuration parent, String id, boolean cloneChildren,
			boolean temporary) {
		super(parent.isExtensionElement() ? parent : parent.superObject(), id, parent.name);
		this.managedProject = project;
		if (parent.isExtensionElement()) {
			IToolChain base = parent.getToolChain();
			toolChain = new ToolChain(base, ManagedBuildManager.calculateChildId(base.getId(), null));
			if (base.getBuilder() != null) {
				changeBuilder(base.getBuilder(), ManagedBuildManager.calculateChildId(base.getBuilder().getId(), null),
						null);
			}
		} else {
			toolChain = new ToolChain(parent.toolChain);
			builder = parent.builder == null ? null : new Builder(this, parent.builder);
			artifactName = parent.artifactName;
			artifactExtension = parent.artifactExtension;
			artefactType = parent.artefactType;
		}
	}

	/** A configuration of project with a tool chain and no parent configuration. */
	public Configuration(ManagedProject project, ToolChain superClass, String id, String name) {
		super(null, id, name);
		this.managedProject = project;
		toolChain = new ToolChain(superClass, ManagedBuildManager.calculateChildId(superClass.getId(), null));
		IBuilder base = superClass.getBuilder();
		if (base != null) {
			changeBuilder(base, ManagedBuildManager.calculateChildId(base.getId(), null), null);
		}
	}

	private Configuration(ManagedProject project, BuildObject parent, String id, String name) {
		super(parent, id, name);
		this.managedProject = project;
	}

	@Override
	public IConfiguration getParent() {
		return (IConfiguration) superObject();
	}

	@Override
	public IResource getOwner() {
		return managedProject == null ? null : managedProject.getOwner();
	}

	public void setName(String newName) {
		name = newName;
		if (data != null) {
			data.setName(newName);
		}
	}

	/** Called by the data when the description renames it. */
	public void nameChanged(String newName) {
		name = newName;
	}

	@Override
	public IToolChain getToolChain() {
		return toolChain;
	}

	@Override
	public ITool[] getTools() {
		return toolChain == null ? new ITool[0] : toolChain.getTools();
	}

	@Override
	public ITool[] getToolsBySuperClassId(String toolId) {
		List<ITool> result = new ArrayList<>();
		for (ITool next : getTools()) {
			if (((Tool) next).isA(toolId)) {
				result.add(next);
			}
		}
		return result.toArray(new ITool[0]);
	}

	@Override
	public IFolderInfo getRootFolderInfo() {
		// This root folder info only lists the configuration's tools. CDT's root folder info also
		// carries its own path, tool chain and resource settings.
		return this::getTools;
	}

	@Override
	public IBuilder getBuilder() {
		// Unlike CDT, where the builder belongs to the tool chain, this stub keeps a
		// configuration's own builder here and falls back to the tool chain's only when it has
		// none.
		return builder != null ? builder : toolChain.getBuilder();
	}

	@Override
	public IBuilder getEditableBuilder() {
		IBuilder base = toolChain.getBuilder();
		if (builder == null && base != null) {
			changeBuilder(base, ManagedBuildManager.calculateChildId(base.getId(), null), null);
		}
		return builder;
	}

	/** Gives the configuration a builder of its own made from superClass. */
	public void changeBuilder(IBuilder superClass, String builderId, String builderName) {
		builder = new Builder(this, superClass, builderId, builderName);
	}

	@Override
	public boolean isManagedBuildOn() {
		return getBuilder() != null && getBuilder().isManagedBuildOn();
	}

	@Override
	public String getArtifactName() {
		return artifactName != null ? artifactName : getParent() != null ? getParent().getArtifactName() : "";
	}

	@Override
	public void setArtifactName(String newName) {
		artifactName = newName;
	}

	@Override
	public String getArtifactExtension() {
		return artifactExtension != null ? artifactExtension
				: getParent() != null ? getParent().getArtifactExtension() : "";
	}

	@Override
	public String getOutputPrefix(String outputExtension) {
		for (ITool next : getTools()) {
			for (String output : next.getOutputsAttribute()) {
				if (output.equals(outputExtension)) {
					return next.getOutputPrefix();
				}
			}
		}
		return "";
	}

	private String getArtefactTypeId() {
		return artefactType != null ? artefactType
				: getParent() != null ? ((Configuration) getParent()).getArtefactTypeId() : null;
	}

	@Override
	public IBuildPropertyValue getBuildArtefactType() {
		final String type = getArtefactTypeId();
		return type == null ? null : new IBuildPropertyValue() {
			@Override
			public String getId() {
				return type;
			}
		};
	}

	@Override
	public void setBuildArtefactType(String type) throws BuildException {
		if (type == null || !type.startsWith(ARTEFACT_TYPE + ".")) {
			throw new BuildException("Not a build artefact type: " + type);
		}
		artefactType = type;
	}

	@Override
	public IBuildObjectProperties getBuildProperties() {
		// Only the artefact type is answered here. Any other id, such as the build type that CDT
		// configurations also carry, gives null.
		return propertyId -> {
			final IBuildPropertyValue value = ARTEFACT_TYPE.equals(propertyId) ? getBuildArtefactType() : null;
			return value == null ? null : (IBuildProperty) () -> value;
		};
	}

	@Override
	public ICSourceEntry[] getSourceEntries() {
		ICSourceEntry[] result = getConfigurationData().getSourceEntries();
		if (result == null || result.length == 0) {
			// by default the whole project is the source
			IResource owner = getOwner();
			result = new ICSourceEntry[] { new CSourceEntry(owner == null ? Path.EMPTY : owner.getFullPath(), null,
					ICSettingEntry.VALUE_WORKSPACE_PATH | ICSettingEntry.RESOLVED) };
		}
		return result;
	}

	@Override
	public void setSourceEntries(ICSourceEntry[] entries) {
		getConfigurationData().setSourceEntries(entries);
	}

	@Override
	public CConfigurationData getConfigurationData() {
		if (data == null) {
			data = (BuildConfigurationData) CDataUtil.createEmptyData(getId(), getName(),
					BuildConfigurationData.FACTORY, false);
			data.getTargetPlatformData().setBinaryParserIds(toolChain.getBinaryParserIds());
			data.setConfiguration(this);
		}
		return data;
	}

	/** Makes data the one this configuration keeps its C/C++ settings in. */
	public void setConfigurationData(BuildConfigurationData newData) {
		data = newData;
		newData.setConfiguration(this);
	}

	public ICConfigurationDescription getConfigurationDescription() {
		return description;
	}

	public void setConfigurationDescription(ICConfigurationDescription newDescription) {
		description = newDescription;
	}

	/** Writes what {@link #load} reads back. */
	public void store(ICStorageElement element) {
		element.setAttribute("id", getId());
		element.setAttribute("name", getName());
		if (getParent() != null) {
			element.setAttribute("parent", getParent().getId());
		}
		if (artifactName != null) {
			element.setAttribute("artifactName", artifactName);
		}
		if (artifactExtension != null) {
			element.setAttribute("artifactExtension", artifactExtension);
		}
		if (artefactType != null) {
			element.setAttribute("buildArtefactType", artefactType);
		}
		toolChain.store(element.createChild("toolChain"));
		if (builder != null) {
			builder.store(element.createChild("builder"));
		}
	}

	/** A configuration of project read from element, keeping its C/C++ settings in data. */
	public static Configuration load(ManagedProject project, ICStorageElement element, BuildConfigurationData data) {
		String parentId = element.getAttribute("parent");
		Configuration result = new Configuration(project,
				parentId == null ? null : ManagedBuildManager.getExtensionObject(parentId),
				element.getAttribute("id"), element.getAttribute("name"));
		result.artifactName = element.getAttribute("artifactName");
		result.artifactExtension = element.getAttribute("artifactExtension");
		result.artefactType = element.getAttribute("buildArtefactType");
		result.toolChain = ToolChain.load(element.getChildrenByName("toolChain")[0]);
		for (ICStorageElement next : element.getChildrenByName("builder")) {
			result.builder = Builder.load(result, next);
		}
		result.setConfigurationData(data);
		return result;
	}
}
