/*
 * Stand-in for CDT managed build's ManagedBuildManager: the build definitions that plug-ins
 * contribute (extension point org.eclipse.cdt.managedbuilder.core.buildDefinitions: tool chains
 * with their tools, options and builders, and configurations), option setting, the link between a
 * configuration and its C/C++ configuration description, and the build macro provider.
 */
package org.eclipse.cdt.managedbuilder.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.cdt.managedbuilder.internal.core.BuildMacroProvider;
import org.eclipse.cdt.managedbuilder.internal.core.BuildObject;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;
import org.eclipse.cdt.managedbuilder.internal.core.HoldsOptions;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.internal.core.Option;
import org.eclipse.cdt.managedbuilder.internal.dataprovider.BuildConfigurationData;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;

public class ManagedBuildManager {
	/** The id of the managed build as the build system of C/C++ configuration descriptions. */
	public static final String CFG_DATA_PROVIDER_ID = "org.eclipse.cdt.managedbuilder.core.configurationDataProvider";
	private static final String BUILD_DEFINITIONS = "org.eclipse.cdt.managedbuilder.core.buildDefinitions";

	private static final Random RANDOM = new Random();
	private static final IBuildMacroProvider MACRO_PROVIDER = new BuildMacroProvider();
	private static Map<String, BuildObject> definitions;
	private static IExtensionRegistry definitionsRegistry;

	/** @return the extension object (configuration, tool chain, tool, option, builder) with the id, or null */
	public static synchronized BuildObject getExtensionObject(String id) {
		IExtensionRegistry registry = RegistryFactory.getRegistry();
		if (definitions == null || registry != definitionsRegistry) {
			definitions = new HashMap<>();
			definitionsRegistry = registry;
			if (registry != null) {
				for (IConfigurationElement next : registry.getConfigurationElementsFor(BUILD_DEFINITIONS)) {
					List<BuildObject> found = new ArrayList<>();
					BuildObject.readExtension(next, found);
					for (BuildObject object : found) {
						definitions.put(object.getId(), object);
					}
				}
			}
		}
		return definitions.get(id);
	}

	private static <T> T getExtension(String id, Class<T> type) {
		BuildObject result = getExtensionObject(id);
		return type.isInstance(result) ? type.cast(result) : null;
	}

	public static IConfiguration getExtensionConfiguration(String id) {
		return getExtension(id, IConfiguration.class);
	}

	public static IToolChain getExtensionToolChain(String id) {
		return getExtension(id, IToolChain.class);
	}

	public static IBuilder getExtensionBuilder(String id) {
		return getExtension(id, IBuilder.class);
	}

	public static IOption getExtensionOption(String id) {
		return getExtension(id, IOption.class);
	}

	/** @return a new id derived from baseId: baseId.suffix, or with a random number for a null suffix */
	public static String calculateChildId(String baseId, String suffix) {
		return baseId + "." + (suffix != null ? suffix : Integer.toString(RANDOM.nextInt(Integer.MAX_VALUE)));
	}

	private static IOption set(IHoldsOptions holder, IOption option, Object value) {
		Option result = ((HoldsOptions) holder).getOptionToSet(option);
		result.setValue(value);
		return result;
	}

	/**
	 * Sets the value of option (an extension option, or one the holder has) in holder, a tool
	 * chain or tool of config.
	 *
	 * @return the holder's option that now holds the value
	 */
	public static IOption setOption(IConfiguration config, IHoldsOptions holder, IOption option, boolean value) {
		// config is ignored in this stub; CDT sets the value through the configuration.
		return set(holder, option, value);
	}

	public static IOption setOption(IConfiguration config, IHoldsOptions holder, IOption option, String value) {
		return set(holder, option, value);
	}

	public static IOption setOption(IConfiguration config, IHoldsOptions holder, IOption option, String[] value) {
		return set(holder, option, value);
	}

	/** @return the C/C++ description of the configuration, once one was made for it */
	public static ICConfigurationDescription getDescriptionForConfiguration(IConfiguration config) {
		return config instanceof Configuration ? ((Configuration) config).getConfigurationDescription() : null;
	}

	/** @return the managed-build configuration of a C/C++ configuration description, or null */
	public static IConfiguration getConfigurationForDescription(ICConfigurationDescription description) {
		CConfigurationData data = description == null ? null : description.getConfigurationData();
		return data instanceof BuildConfigurationData ? ((BuildConfigurationData) data).getConfiguration() : null;
	}

	public static IBuildMacroProvider getBuildMacroProvider() {
		return MACRO_PROVIDER;
	}

	/** @return new managed-build information for the project */
	public static ManagedBuildInfo createBuildInfo(IResource resource) {
		// The resource is ignored in this stub, unlike CDT, which ties the new build information
		// to the project.
		return new ManagedBuildInfo();
	}

	/** @return whether the resource is a project whose configurations come from the managed build */
	public static boolean manages(IResource resource) {
		if (!(resource instanceof IProject)) {
			return false;
		}
		ICProjectDescription description = CoreModel.getDefault().getProjectDescription((IProject) resource, false);
		if (description != null) {
			for (ICConfigurationDescription next : description.getConfigurations()) {
				if (getConfigurationForDescription(next) != null) {
					return true;
				}
			}
		}
		return false;
	}
}
