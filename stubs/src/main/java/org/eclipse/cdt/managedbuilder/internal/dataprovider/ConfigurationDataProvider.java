/*
 * Stand-in for CDT managed build's ConfigurationDataProvider, the build system of C/C++ projects
 * whose configurations are managed-build configurations: it keeps each configuration (tool chain,
 * option values, builder, artifact) in the project's C/C++ settings beside the configuration data,
 * and reads it back when the project is opened.
 */
package org.eclipse.cdt.managedbuilder.internal.dataprovider;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICStorageElement;
import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.cdt.core.settings.model.extension.impl.CDataFactory;
import org.eclipse.cdt.core.settings.model.extension.impl.CDefaultConfigurationDataProvider;
import org.eclipse.cdt.managedbuilder.internal.core.CommonBuilder;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class ConfigurationDataProvider extends CDefaultConfigurationDataProvider {
	private static final String STORAGE_ID = "org.eclipse.cdt.managedbuilder.core.buildConfiguration";

	@Override
	protected CDataFactory getDataFactory() {
		return BuildConfigurationData.FACTORY;
	}

	@Override
	protected String getStorageId() {
		return "org.eclipse.cdt.managedbuilder.core.configurationData";
	}

	@Override
	public CConfigurationData createConfiguration(ICConfigurationDescription des, ICConfigurationDescription baseDes,
			CConfigurationData base, boolean clone, IProgressMonitor monitor) throws CoreException {
		BuildConfigurationData result = (BuildConfigurationData) super.createConfiguration(des, baseDes, base, clone,
				monitor);
		Configuration baseConfiguration = base instanceof BuildConfigurationData
				? ((BuildConfigurationData) base).getConfiguration() : null;
		if (baseConfiguration != null) {
			Configuration copy = new Configuration(new ManagedProject(des.getProjectDescription()), baseConfiguration,
					result.getId(), true, false);
			copy.setName(result.getName());
			copy.setConfigurationData(result);
			copy.setConfigurationDescription(des);
		}
		return result;
	}

	@Override
	public CConfigurationData loadConfiguration(ICConfigurationDescription des, IProgressMonitor monitor)
			throws CoreException {
		CConfigurationData result = super.loadConfiguration(des, monitor);
		ICStorageElement element = des.getStorage(STORAGE_ID, false);
		if (result instanceof BuildConfigurationData && element != null) {
			Configuration configuration = Configuration.load(new ManagedProject(des.getProjectDescription()), element,
					(BuildConfigurationData) result);
			configuration.setConfigurationDescription(des);
		}
		return result;
	}

	@Override
	public CConfigurationData applyConfiguration(ICConfigurationDescription des, ICConfigurationDescription baseDes,
			CConfigurationData base, IProgressMonitor monitor) throws CoreException {
		CConfigurationData result = super.applyConfiguration(des, baseDes, base, monitor);
		Configuration configuration = base instanceof BuildConfigurationData
				? ((BuildConfigurationData) base).getConfiguration() : null;
		if (configuration != null) {
			ICStorageElement element = des.getStorage(STORAGE_ID, true);
			element.clear();
			configuration.store(element);
			configuration.setConfigurationDescription(des);
			if (des.isActive()) {
				setAutoBuilding(des.getProjectDescription().getProject(), CommonBuilder.isAutoBuildEnabled(configuration));
			}
		}
		return result;
	}

	/**
	 * Lets the project's managed-build command answer automatic builds only where the active
	 * configuration's builder has automatic build enabled, as the builder itself does (the
	 * command is made with the managed-build nature, which sets it the same way).
	 */
	private static void setAutoBuilding(IProject project, boolean enabled) throws CoreException {
		IProjectDescription description = project.getDescription();
		ICommand[] commands = description.getBuildSpec();
		for (ICommand next : commands) {
			if (CommonBuilder.BUILDER_ID.equals(next.getBuilderName())
					&& next.isBuilding(IncrementalProjectBuilder.AUTO_BUILD) != enabled) {
				next.setBuilding(IncrementalProjectBuilder.AUTO_BUILD, enabled);
				description.setBuildSpec(commands);
				project.setDescription(description, null);
			}
		}
	}
}
