/*
 * Stand-in for CDT managed build's BuildConfigurationData: the C/C++ configuration data of a
 * managed-build configuration, which its C/C++ configuration description wraps, leading back to the
 * configuration; its build data names the configuration's build folder as the output folder.
 */
package org.eclipse.cdt.managedbuilder.internal.dataprovider;

import org.eclipse.cdt.core.settings.model.COutputEntry;
import org.eclipse.cdt.core.settings.model.ICOutputEntry;
import org.eclipse.cdt.core.settings.model.ICSettingEntry;
import org.eclipse.cdt.core.settings.model.extension.CBuildData;
import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.cdt.core.settings.model.extension.impl.CDataFactory;
import org.eclipse.cdt.core.settings.model.extension.impl.CDefaultBuildData;
import org.eclipse.cdt.core.settings.model.extension.impl.CDefaultConfigurationData;
import org.eclipse.cdt.core.settings.model.util.CDataUtil;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;
import org.eclipse.core.runtime.IPath;

public class BuildConfigurationData extends CDefaultConfigurationData {
	/** Makes the data of managed-build configurations. */
	public static final CDataFactory FACTORY = new CDataFactory() {
		@Override
		public CConfigurationData createConfigurationdata(String id, String name, CConfigurationData base,
				boolean clone) {
			return new BuildConfigurationData(clone ? base.getId() : id != null ? id : CDataUtil.genId(null), name,
					base, this, clone);
		}

		@Override
		public CBuildData createBuildData(CConfigurationData cfg, CBuildData base, String id, String name,
				boolean clone) {
			return new CDefaultBuildData(id != null ? id : clone ? base.getId() : CDataUtil.genId(cfg.getId()), base) {
				{
					fName = name;
				}

				@Override
				public ICOutputEntry[] getOutputDirectories() {
					Configuration configuration = ((BuildConfigurationData) cfg).getConfiguration();
					// CDT takes the output folders from the builder's build location. This stub
					// always derives them from the project path, adding the configuration name for
					// a managed build.
					if (configuration == null || configuration.getOwner() == null) {
						return super.getOutputDirectories();
					}
					// the folder the configuration builds in: named after it in the project for a managed build
					IPath folder = configuration.getOwner().getFullPath();
					return new ICOutputEntry[] { new COutputEntry(
							configuration.isManagedBuildOn() ? folder.append(configuration.getName()) : folder, null,
							ICSettingEntry.VALUE_WORKSPACE_PATH | ICSettingEntry.RESOLVED) };
				}
			};
		}
	};

	private Configuration configuration;

	BuildConfigurationData(String id, String name, CConfigurationData base, CDataFactory factory, boolean clone) {
		super(id, name, base, factory, clone);
	}

	/** @return the configuration, or null while it is being read */
	public Configuration getConfiguration() {
		return configuration;
	}

	public void setConfiguration(Configuration newConfiguration) {
		configuration = newConfiguration;
	}

	@Override
	public void setName(String newName) {
		super.setName(newName);
		if (configuration != null && !newName.equals(configuration.getName())) {
			configuration.nameChanged(newName);
		}
	}
}
