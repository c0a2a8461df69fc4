/*
 * Stand-in for CDT managed build's BuildConfigurationData: the C/C++ configuration data of a
 * managed-build configuration, which its C/C++ configuration description wraps, leading back to the
 * configuration.
 */
package org.eclipse.cdt.managedbuilder.internal.dataprovider;

import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.cdt.core.settings.model.extension.impl.CDataFactory;
import org.eclipse.cdt.core.settings.model.extension.impl.CDefaultConfigurationData;
import org.eclipse.cdt.core.settings.model.util.CDataUtil;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;

public class BuildConfigurationData extends CDefaultConfigurationData {
	/** Makes the data of managed-build configurations. */
	public static final CDataFactory FACTORY = new CDataFactory() {
		@Override
		public CConfigurationData createConfigurationdata(String id, String name, CConfigurationData base,
				boolean clone) {
			return new BuildConfigurationData(clone ? base.getId() : id != null ? id : CDataUtil.genId(null), name,
					base, this, clone);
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
