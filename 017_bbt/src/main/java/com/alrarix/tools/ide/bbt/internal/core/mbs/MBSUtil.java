package com.alrarix.tools.ide.bbt.internal.core.mbs;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.alrarix.tools.ide.bbt.internal.core.BBTCorePlugin;
import com.alrarix.tools.ide.qde.managedbuilder.core.MBSMetadataUtil;
import com.alrarix.tools.ide.qde.managedbuilder.internal.core.templates.OutputKind;
import com.alrarix.tools.ide.qde.managedbuilder.internal.core.templates.QNXProjectLayout;
import com.alrarix.tools.ide.utils.MakeStringTokenizer;
import com.alrarix.tools.ide.utils.target.TargetCPU;
import com.alrarix.tools.utils.StringUtil;
import com.alrarix.tools.utils.collect.BasicPutBackIterator;
import com.alrarix.tools.utils.collect.Iterables2;
import com.alrarix.tools.utils.collect.PutBackIterator;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.envvar.IContributedEnvironment;
import org.eclipse.cdt.core.envvar.IEnvironmentVariable;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICSourceEntry;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.cdt.managedbuilder.internal.core.ToolChain;
import org.eclipse.cdt.managedbuilder.macros.BuildMacroException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Utilities for dealing with QNX's CDT Managed Build System configurations of 
 * {@linkplain ICProjectDescription project descriptions}.
 */
@SuppressWarnings("restriction")
public class MBSUtil {
	/** The CPU variant of the simulator. */
	public static TargetCPU.Variant SIMULATOR = TargetCPU.X86.le();
	
	/** The CPU variant of the device. */
	public static TargetCPU.Variant DEVICE = TargetCPU.variantForKey("armle-v7");
	
	/** Prefix for the identifiers of QCC managed configurations. */
	private static final String MBS_PREFIX = "com.alrarix.qcc.";
	
	/** Prefix for the identifiers of QCC managed build configurations. */
	private static final String CONFIG_PREFIX = MBS_PREFIX + "configuration.";
	
	/** Prefix for the identifiers of QCC build configuration options. */
	private static final String OPTION_PREFIX = MBS_PREFIX + "option.";
	
	/** The identifier of the common target CPU option. */
	private static final String CPU_OPTION = OPTION_PREFIX + "cpu";
	
	/** Prefix for the identifiers of QCC build configuration CPU options. */
	private static final String CPU_OPTION_PREFIX = OPTION_PREFIX +"gen.cpu.";
	
	/** The identifier of QCC's tool chain. */
	private static final String TOOLCHAIN = MBS_PREFIX + "toolChain";
	
	/** Prefix for the identifiers of QCC build configuration tools. */
	private static final String TOOL_PREFIX = MBS_PREFIX + "tool.";
	
	/** The identifier of the compiler tool. */
	private static final String COMPILER_TOOL = TOOL_PREFIX + "compiler";
	
	/** Prefix for the identifiers of QCC build configuration compiler options. */
	private static final String COMPILER_OPTION_PREFIX = OPTION_PREFIX + "compiler.";
	
	/** The identifier of the compiler debug-mode build option. */
	private static final String COMPILER_OPTION_DEBUG = OPTION_PREFIX + "compile.debug";
	
	/** The identifier of the list option conveying the compiler's include path. */
	private static final String COMPILER_OPTION_INCLUDE_PATH = COMPILER_OPTION_PREFIX + "includePath";
	
	/** The identifier of the compiler enhanced security option. */
	private static final String COMPILER_OPTION_ENHANCED_SECURITY = COMPILER_OPTION_PREFIX + "security";
	
	/** The identifier of the compiler position-independent-executable option. */
	private static final String COMPILER_OPTION_PIE = COMPILER_OPTION_PREFIX + "pie";
	
	/** The identifier of the compiler profile build option. */
	private static final String COMPILER_OPTION_PROFILE = COMPILER_OPTION_PREFIX + "profile2";
	
	/** The identifier of the compiler code-coverage build option. */
	private static final String COMPILER_OPTION_COVERAGE = COMPILER_OPTION_PREFIX + "coverage";
	
	/** The identifier of the list option conveying the compiler's -D symbol definition flags. */
	private static final String COMPILER_OPTION_DEFINES = COMPILER_OPTION_PREFIX + "defines";
	
	/** The identifier of the extra compiler flags option. */
	private static final String COMPILER_OPTION_EXTRA = COMPILER_OPTION_PREFIX + "qccoptions";
	
	/** The identifier of of the linker tool. */
	private static final String LINKER_TOOL = TOOL_PREFIX + "linker";
	
	/** Prefix for the identifiers of QCC build configuration linker options. */
	private static final String LINKER_OPTION_PREFIX = OPTION_PREFIX + "linker.";
	
	/** The identifier of the list option conveying the linker's libraries to link with. */
	private static final String LINKER_OPTION_LIBRARIES = LINKER_OPTION_PREFIX + "libraries";
	
	/** The identifier of the list option conveying the linker's library search-path. */
	private static final String LINKER_OPTION_LIBRARY_PATH = LINKER_OPTION_PREFIX + "libraryPaths";
	
	/** The identifier of the linker C++ language compatibility option. */
	private static final String LINKER_OPTION_LANG_CPP = LINKER_OPTION_PREFIX + "langcpp";
	
	/** The identifier of the linker enhanced security option. */
	private static final String LINKER_OPTION_ENHANCED_SECURITY = LINKER_OPTION_PREFIX + "security";
	
	/** The identifier of the linker position-independent-executable option. */
	private static final String LINKER_OPTION_PIE = LINKER_OPTION_PREFIX + "pie";
	
	/** The identifier of the linker debug-mode build option. */
	private static final String LINKER_OPTION_DEBUG = LINKER_OPTION_PREFIX + "debug";
	
	/** The identifier of the extra linker flags option. */
	private static final String LINKER_OPTION_EXTRA = LINKER_OPTION_PREFIX + "qccoptions";
	
	/** A function that accesses the active configuration of a project. */
	public static final Function<IProject, IConfiguration> ACTIVE_CONFIGURATION = new Function<IProject, IConfiguration>() {
		public IConfiguration apply(IProject input) {
			return getActiveConfiguration(input);
		}
	};
	
	/** A matcher for a "magic" conditional build-variant filter option that we want to use. */
	private static final Pattern DEBUG_VARIANT_FILTER = Pattern.compile("\\$\\(if\\s+\\$\\(filter\\s+g\\s*,\\$\\(VARIANTS\\)\\s*\\)\\s*,(.*),(.*)\\)$");
	
	/** Don't instantiate me! */
	private MBSUtil() {
		super();
	}
	
	/**
	 * Computes the key of the <code>buildType</code> variant configuration 
	 * for the specified <code>artifactType</code>.
	 * 
	 * @param artifactType
	 * @param buildType
	 * 
	 * @return The build configuration key.
	 */
	private static String configID(ArtifactType artifactType, BuildVariant buildType) {
		String artKey;
		switch (artifactType) {
		case SHLIB:
			artKey = "sharedLib";
			break;
		case ARCHIVE:
			artKey = "staticLib";
			break;
		default:
			artKey = "exe";
			break;
		}
		
		String buildKey;
		switch (buildType) {
		case RELEASE:
			buildKey = "release";
			break;
		case PROFILE:
			buildKey = "profile";
			break;
		case COVERAGE:
			// Only executables use the combined "profile.coverage" key. Libraries use plain
			// "coverage", for example "com.alrarix.qcc.configuration.sharedLib.coverage".
			buildKey = artifactType == ArtifactType.EXECUTABLE ? "profile.coverage" : "coverage";
			break;
		default:
			buildKey = "debug";
			break;
		}
		
		return String.format("%s%s.%s",		// e.g. "com.alrarix.qcc.configuration.exe.debug"
					CONFIG_PREFIX, artKey, buildKey);
	}
	
	/**
	 * Determines whether a project supports build configurations, that is whether
	 * it has an active configuration and is a new-style CDT project.
	 * 
	 * @param project A project to discriminate
	 * @return <code>true</code> if the project supports build configurations; 
	 *    <code>false</code>, otherwise
	 */
	public static boolean supportsBuildConfigurations(IProject project) {
		boolean result = false;
		
		ICProjectDescription projDesc = CoreModel.getDefault().getProjectDescription(project, false);
		if (projDesc != null) {
			ICConfigurationDescription config = projDesc.getActiveConfiguration();
			
			result = (config != null) && CCorePlugin.getDefault().isNewStyleProject(projDesc);
		}
		
		return result;
	}
	
	/**
	 * Creates a managed-build configuration in the specified project.
	 * 
	 * @param name The new configuration name
	 * @param project The project to configure
	 * @param artifactType The kind of artifact that the configuration builds
	 * @param buildType The build variant of the configuration
	 * 
	 * @return The new configuration
	 * 
	 * @throws CoreException If it was impossible to create the configuration
	 */
	public static IConfiguration createManagedConfiguration(String name, IManagedProject project,
			ArtifactType artifactType, BuildVariant buildType)
			throws CoreException {
		
		// The id must name an extension configuration. If the lookup returns null, parent.getId()
		// throws a NullPointerException.
		Configuration parent = (Configuration) ManagedBuildManager
				.getExtensionConfiguration(configID(artifactType, buildType));
		
		// The child id is derived from the parent's id so the new configuration inherits its tool
		// settings.
		Configuration result = new Configuration((ManagedProject) project, parent,
				ManagedBuildManager.calculateChildId(parent.getId(), null), true, false);
		
		result.setName(name);
		result.setArtifactName(project.getDefaultArtifactName());
		
		return result;
	}
	
	/**
	 * Creates a basic Makefile-based managed-build configuration in the specified project.
	 * 
	 * @param name The new configuration name
	 * @param project The project to configure
	 * 
	 * @return The new configuration
	 * 
	 * @throws CoreException If it was impossible to create the configuration
	 */
	public static IConfiguration createMakefileConfiguration(String name, IManagedProject project)
			throws CoreException {
		
		ToolChain tc = (ToolChain) ManagedBuildManager
				.getExtensionToolChain(TOOLCHAIN);
		
		Configuration result = new Configuration((ManagedProject) project, tc,
				ManagedBuildManager.calculateChildId(tc.getId(), null), name);
		
		String builderID = "org.eclipse.cdt.build.core.settings.default.builder";
		IBuilder builder = ManagedBuildManager.getExtensionBuilder(builderID);
		result.changeBuilder(builder, ManagedBuildManager.calculateChildId(
				result.getId(), null), builder.getName());
		
		// Ensure that the build locations are set at this level
		builder = result.getEditableBuilder();
		// A null build path makes this configuration hold its own build location instead of
		// inheriting one.
		builder.setBuildPath(null);
		
		// Never do managed-build in this configuration
		builder.setManagedBuildOn(false);
		
		result.setArtifactName(project.getDefaultArtifactName());
		
		return result;
	}
	
	/**
	 * Updates a configuration's target CPU variant.
	 * 
	 * @param config A configuration
	 * @param cpu The target CPU
	 */
	public static void setCPU(IConfiguration config, TargetCPU.Variant cpu) {
		// The stored value is the option-value id, for example
		// "com.alrarix.qcc.option.gen.cpu.armle-v7". getCPU recovers the key after the last dot.
		setOption(config, config.getToolChain(), CPU_OPTION,
				CPU_OPTION_PREFIX + cpu.key());
	}
	
	/**
	 * Queries the display name for a CPU variant.  In particular, the device
	 * and the simulator have special names.
	 * 
	 * @param cpuVariant A CPU variant
	 * 
	 * @return The corresponding display name
	 */
	public static String getDisplayName(TargetCPU.Variant cpuVariant) {
		return cpuVariant.equals(DEVICE)
				? Messages.MBSUtil_device
				: cpuVariant.equals(SIMULATOR)
					? Messages.MBSUtil_simulator
					: cpuVariant.displayName();
	}
	
	/**
	 * Queries the build variant of a configuration.  This is derived from
	 * the {@linkplain #isDebug(IConfiguration)}, {@linkplain #isProfile(IConfiguration) profile},
	 * and {@linkplain #isCoverage(IConfiguration) code-coverage} flags.
	 * 
	 * @param config The configuration to query
	 * 
	 * @return The configuration's variant
	 */
	public static BuildVariant getBuildVariant(IConfiguration config) {
		BuildVariant result = BuildVariant.DEBUG;
		
		// Debug has priority. Profile is tested before coverage, so when both are set the result
		// is PROFILE. Without a compiler tool a non-debug configuration still reports DEBUG.
		if (!isDebug(config)) {
			ITool tool = getTool(config, COMPILER_TOOL);
			
			if (tool != null) {
				if (getOption(config, tool, COMPILER_OPTION_PROFILE, false)) {
					result = BuildVariant.PROFILE;
				} else if (getOption(config, tool, COMPILER_OPTION_COVERAGE, false)) {
					result = BuildVariant.COVERAGE;
				} else {
					result = BuildVariant.RELEASE;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Queries a configuration's target CPU variant.  If the variant is not
	 * explicitly set, the returned result is a null variant.
	 * 
	 * @param config A configuration
	 * 
	 * @return The target CPU variant that it builds
	 */
	public static TargetCPU.Variant getCPU(IConfiguration config) {
		TargetCPU.Variant result = TargetCPU.NULL.le();
		
		String value = getOption(config, config.getToolChain(), CPU_OPTION, "");
		if (!StringUtil.isBlank(value)) {
			// Only the text after the last dot is the CPU key. A value with no dot is used whole,
			// because lastIndexOf returns -1.
			int dot = value.lastIndexOf('.');
			result = TargetCPU.variantForKey(value.substring(dot + 1));
		}
		
		return result;
	}
	
	/**
	 * Queries a configuration's target CPU variant.  If there is no managed
	 * configuration for the description or the variant is not explicitly set,
	 * the returned result is a null variant.
	 * 
	 * @param configDesc A configuration description
	 * @return The target CPU variant that it builds
	 */
	public static TargetCPU.Variant getCPU(ICConfigurationDescription configDesc) {
		IConfiguration config = ManagedBuildManager.getConfigurationForDescription(configDesc);
		return (config == null) ? TargetCPU.NULL.le() : getCPU(config);
	}
	
	/**
	 * Normalizes a CPU variant.  That is, the little-endian {@link TargetCPU#ARM}
	 * variant is replaced by the {@link #DEVICE} variant.
	 * 
	 * @param cpu A CPU variant
	 * 
	 * @return The corresponding normalized variant for that CPU
	 */
	public static TargetCPU.Variant normalize(TargetCPU.Variant cpu) {
		TargetCPU.Variant result = cpu;
		
		// armv7 little-endian is the device architecture
		if (TargetCPU.ARM.le().equals(cpu)) {
			result = DEVICE;
		}
		
		return result;
	}
	
	/**
	 * Queries the value of an environment variable in the context of the specified
	 * (active) build configuration.
	 * 
	 * @param config The configuration context in which to query the variable
	 * @param name The name of the environment variable to query
	 * 
	 * @return The environment variable's value, or <code>null</code> if it is
	 *    not defined in the context of the specified configuration
	 */
	public static String getEnvironmentVariable(ICConfigurationDescription config, String name) {
		IContributedEnvironment env = CCorePlugin.getDefault().getBuildEnvironmentManager().getContributedEnvironment();
		IEnvironmentVariable var = env.getVariable(name, config);
		
		return (var == null) ? null : var.getValue();
	}
	
	/**
	 * Queries whether a configuration is set up for debug-mode ("-g") build.
	 * 
	 * @param config The configuration to query
	 * 
	 * @return Whether debug-mode builds will be performed by the configuration
	 */
	public static boolean isDebug(IConfiguration config) {
		boolean result = false;
		
		if (config.isManagedBuildOn()) {
			ITool tool = getTool(config, COMPILER_TOOL);
			
			if (tool != null) {
				result = getOption(config, tool, COMPILER_OPTION_DEBUG, false);
				// Profile and coverage builds also compile with -g, so they are excluded to keep
				// them from counting as debug.
				result = result && !getOption(config, tool, COMPILER_OPTION_PROFILE, false);
				result = result && !getOption(config, tool, COMPILER_OPTION_COVERAGE, false);
			}
		} else {
			// Without managed build the decision goes to the description form, which reads
			// VARIANTLIST. That form does not call back here because managed build is off.
			result = isDebug(ManagedBuildManager.getDescriptionForConfiguration(config));
		}
		
		return result;
	}
	
	/**
	 * Queries whether a configuration is set to include debug options.
	 * 
	 * @param config The configuration to query
	 *  
	 * @return true if the debug option is set in the compiler options; false otherwise
	 */
	public static boolean hasDebugOptionSet(IConfiguration config) {
		boolean result = false;
		
		ITool tool = getTool(config, COMPILER_TOOL);
		
		if (tool != null) {
			result = getOption(config, tool, COMPILER_OPTION_DEBUG, false);
		}
		
		return result;
	}
	
	/**
	 * Queries whether a configuration description is set up for debug-mode ("-g") builds.
	 * 
	 * @param config The configuration description to query
	 * 
	 * @return Whether debug-mode builds will be performed for the configuration description
	 */
	public static boolean isDebug(ICConfigurationDescription config) {
		boolean result = false;
		
		IConfiguration mgd = ManagedBuildManager.getConfigurationForDescription(config);
		if ((mgd != null) && mgd.isManagedBuildOn()) {
			result = isDebug(mgd);
		} else {
			// Check the VARIANTLIST environment variable.  Since this can be 
			// arbitrarily conditioned from the command line if not explicitly
			// set in the project environment, do our best approximation
			String variantList = getEnvironmentVariable(config, "VARIANTLIST");	//$NON-NLS-1$
			// VARIANTLIST is split on slashes, commas and whitespace. For example "o/g" or "g,le"
			// count as debug, while an unset variable counts as non-debug.
			result = (variantList != null) && Arrays.asList(variantList.split("[/,\\s]")).contains(BuildVariant.DEBUG.key());	//$NON-NLS-1$
		}
		
		return result;
	}
	
	/**
	 * Queries whether a configuration is set for profile build.
	 * 
	 * @param config The configuration to query
	 * 
	 * @return Whether profile builds will be performed by the configuration
	 */
	public static boolean isProfile(IConfiguration config) {
		boolean result = false;
		
		ITool tool = getTool(config, COMPILER_TOOL);
		if (tool != null) {
			result = getOption(config, tool, COMPILER_OPTION_PROFILE, false);
		}
		
		return result;
	}
	
	/**
	 * Queries whether a configuration is set for code-coverage build.
	 * 
	 * @param config The configuration to query
	 * 
	 * @return Whether code-coverage builds will be performed by the configuration
	 */
	public static boolean isCoverage(IConfiguration config) {
		boolean result = false;
		
		ITool tool = getTool(config, COMPILER_TOOL);
		if (tool != null) {
			result = getOption(config, tool, COMPILER_OPTION_COVERAGE, false);
		}
		
		return result;
	}
	
	/**
	 * Queries a project's active build configuration.  This requires that
	 * the project has an {@link ICProjectDescription}.
	 * 
	 * @param project The project to query
	 * 
	 * @return The active configuration or <code>null</code> if the project
	 *    has no project description or it does not have an active configuration
	 */
	public static IConfiguration getActiveConfiguration(IProject project) {
		IConfiguration result = null;
		
		ICProjectDescription projDesc = CoreModel.getDefault().getProjectDescription(project, false);
		if (projDesc != null) {
			ICConfigurationDescription configDesc = projDesc.getActiveConfiguration();
			if (configDesc != null) {
				result = ManagedBuildManager.getConfigurationForDescription(configDesc);
			}
		}
		
		return result;
	}
	
	/**
	 * Obtains a named configuration for a project.
	 * 
	 * @param projDesc A project description
	 * @param configName A configuration name
	 * 
	 * @return The corresponding configuration
	 * 
	 * @see #getActiveConfiguration(IProject)
	 */
	public static IConfiguration getConfiguration(ICProjectDescription projDesc, String configName) {
		IConfiguration result = null;
		
		ICConfigurationDescription config = projDesc.getConfigurationByName(configName);
		if (config != null) {
			result = ManagedBuildManager.getConfigurationForDescription(config);
		}
		
		return result;
	}
	
	/**
	 * Queries whether a configuration description is a managed-build
	 * configuration on which managed-build is enabled.
	 * 
	 * @param config A configuration description
	 * 
	 * @return Whether it is a managed-build configuration on which
	 *    managed-build is enabled
	 */
	public static boolean isManagedBuild(ICConfigurationDescription config) {
		IConfiguration mgd = ManagedBuildManager.getConfigurationForDescription(config);
		if ((mgd != null) && mgd.isManagedBuildOn()) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Queries whether a configuration description references a QCC tool chain.
	 * 
	 * @param config A configuration description
	 * @return Whether the configuration references a QCC tool chain
	 */
	public static boolean isQCCToolchain(ICConfigurationDescription config) {
		IConfiguration mgd = ManagedBuildManager.getConfigurationForDescription(config);
		if ((mgd != null) && MBSMetadataUtil.isA(mgd.getToolChain(), TOOLCHAIN)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Queries whether a configuration description uses a recursive Makefile
	 * build.  This is the case when managed-build is not enabled and the
	 * project's QNX layout has a folder for the {@link #DEVICE} CPU variant.
	 * 
	 * @param config A configuration description
	 * 
	 * @return Whether it is a recursive Makefile build configuration
	 */
	public static boolean isRecursiveMake(ICConfigurationDescription config) {
		boolean result = false;
		
		IConfiguration mgd = ManagedBuildManager.getConfigurationForDescription(config);
		if ((mgd == null) || !mgd.isManagedBuildOn()) {
			try {
				// A failure to discover the layout is treated as a non-recursive configuration.
				QNXProjectLayout layout = new QNXProjectLayout().discoverExisting(config.getProjectDescription().getProject());
				result = layout.getCPUVariants().contains(MBSUtil.DEVICE);
			} catch (CoreException e) {
				// Oops!  Guess that it's not recursive make
			}
		}
		
		return result;
	}
	
	/**
	 * Infers what build style a configuration is for.
	 * 
	 * @param config
	 * @return The build style of the specified configuration,
	 *     or <code>null</code> if it is not one in which we
	 *     can meaningfully build
	 */
	public static BuildStyle inferBuildStyle(ICConfigurationDescription config) {
		BuildStyle result = null;
		
		
		// Managed build is tested first, so a configuration never reports MAKEFILE while managed
		// build is on.
		if (isManagedBuild(config)) {
			result = BuildStyle.MANAGED;
		} else if (isRecursiveMake(config)) {
			result = BuildStyle.MAKEFILE;
		}
		
		return result;
	}
	
	/**
	 * Finds an existing configuration for the specified <code>cpu</code> and build type.
	 * 
	 * @param projDesc A project description to search
	 * @param cpu The target CPU of the configuration
	 * @param isDebug Whether the configuration is for debug builds
	 * 
	 * @return The configuration, or <code>null</code> if not found
	 * 
	 * @see #isDebug(IConfiguration)
	 * @see #getCPU(IConfiguration)
	 */
	public static IConfiguration findConfiguration(ICProjectDescription projDesc, TargetCPU.Variant cpu, boolean isDebug) {
		IConfiguration result = null;
		
		for (ICConfigurationDescription next : projDesc.getConfigurations()) {
			IConfiguration config = ManagedBuildManager.getConfigurationForDescription(next);
			if (config != null) {
				// The first configuration that matches in description order wins. Configurations
				// with no managed counterpart are skipped.
				if (cpu.equals(getCPU(config)) && (isDebug == isDebug(config))) {
					result = config;
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Obtains the path to the build output directory in which
	 * artifacts targetting the specified configuration are organized.
	 * 
	 * @param config The configuration for which to find the output layout
	 * 
	 * @return Path to the build output directory for the specified configuration
	 */
	public static IPath getBuildOutputDir(IConfiguration config) {
		IPath result;
		
		// Query with the MBS API
		if (config.isManagedBuildOn()) {
			String path = config.getBuilder().getBuildPath();
			
			// A blank result from resolution falls back to the unresolved path, so a Path is still
			// always built.
			String resolved = resolve(path, config);
			if (!StringUtil.isBlank(resolved)) {
				path = resolved;
			}
			
			result = new Path(path);
		} else {
			// In the recursive-make configuration, managed build is off, so
			// compute the output folder from the project's QNX layout
			TargetCPU.Variant cpu = getCPU(config);
			boolean isDebug = isDebug(config);
			IProject project = config.getOwner().getProject();
			
			result = null;
			if (!cpu.isNull()) {
				try {
					QNXProjectLayout layout = new QNXProjectLayout().discoverExisting(project);
					QNXProjectLayout.BuildVariant buildVariant = layout.getBuildVariant(isDebug);
					List<OutputKind> outputs = Arrays.asList(OutputKind.EXECUTABLE, OutputKind.SHARED_LIB,
							OutputKind.STATIC_LIB, OutputKind.DLL);
					// Only the first variant folder found is used, whatever its output kind.
					result = Iterables2.any(layout.getVariantFolders(cpu, buildVariant, outputs),
							Predicates.<IPath>alwaysTrue());
				} catch (CoreException e) {
					// Oh, well?  Leave it null
					BBTCorePlugin.log(e.getStatus());
				}
			}
			
			if (result == null) {
				// Just give the project root
				result = project.getLocation();
			} else {
				// The layout gives a project-relative folder, which is turned into an absolute
				// file-system location here.
				result = project.getFolder(result).getLocation();
			}
		}
		
		return result;
	}
	
	/**
	 * Obtains the artifact name of a configuration, with substitution of
	 * build macro and environment variable references to reflect the specified
	 * configuration's context.
	 * 
	 * @param config The configuration to query
	 * 
	 * @return The configuration's artifact name
	 */
	public static String getResolvedArtifactName(IConfiguration config) {
		return resolve(config.getArtifactName(), config);
	}
	
	/**
	 * Resolves the output binary artifact name in the context of a given configuration.
	 * 
	 * @param config Active configuration
	 * 
	 * @return The output binary file name
	 * 
	 * @see #getResolvedArtifactName(IConfiguration)
	 */
	public static String getResolvedOutputBinaryName(IConfiguration config) {
		String name = config.getArtifactName();
		String ext = config.getArtifactExtension();
		String pref = config.getOutputPrefix(ext);
		
		if (StringUtil.isNonBlank(ext)) {
			// The extension is normalized to carry one leading dot, for example "so" becomes
			// ".so"; a blank extension adds nothing.
			if (!ext.startsWith(".")) {	//$NON-NLS-1$
				ext = "." + ext;	//$NON-NLS-1$
			}
			
			name += ext;
		}
		
		if (StringUtil.isNonBlank(pref)) {
			name = pref + name;
		}
		
		return resolve(name, config);
	}
	
	/**
	 * Resolves a string's macro references that are specific in the context
	 * of a given build configuration.
	 * 
	 * @param string An arbitrary string
	 * @param config A configuration in which to query
	 * 
	 * @return The string resolved of macros, or the original string if
	 *    resolution failed
	 */
	public static String resolve(String string, IConfiguration config) {
		String result = string;
		
		// On a macro error the input string is returned unchanged and the error is logged.
		try {
			// context type 3: the configuration context
			result = ManagedBuildManager.getBuildMacroProvider()
					.resolveValue(result, "", "", 3, config);	//$NON-NLS-1$	//$NON-NLS-2$
		} catch (BuildMacroException e) {
			BBTCorePlugin.log(e.getStatus());
		}
		
		return result;
	}
	
	/**
	 * Parses the {@code -D} flag with its symbol definition and whatever
	 * extra bits may be attached.
	 * 
	 * @param symDef The {@code -D} flag, less the {@code -D} prefix
	 * @param more A further stream of arguments to consume for so-called
	 *     "extra" arguments, such as a bare <code>=</code> operator and
	 *     its right-hand side, if needed
	 * 
	 * @return The symbol definition
	 */
	private static String parseSymbolDefinition(String symDef, PutBackIterator<String> more) {
		String result = symDef;
		
		// Is the symbol defined with an initializer?
		if (!result.contains("=") && more.hasNext()) {
			String next = more.next();
			
			// Are we encountering a separate "=" operator?
			if (!next.startsWith("=")) {
				// The token belongs to the next flag, so it is pushed back for the caller's loop
				// to see again.
				more.putBack(next);
			} else if (next.equals("=")) {
				// A bare "=" with nothing after it is dropped, and the symbol stays without an
				// initializer.
				if (more.hasNext()) {
					result += next + more.next();
				}
			} else {
				// A token such as "=1" is glued on directly, so "-DFOO" "=1" gives "FOO=1".
				result += next;
			}
		}
		
		return result;
	}
	
	/**
	 * Accommodates build-configuration-specific (typically debug-specific)
	 * options such as:
	 * 
	 * <pre>
     * $(if $(filter g,$(VARIANTS)), '-fstack-protector-all', '-fstack-protector-strong')
	 * </pre>
	 * 
	 * by collecting the applicable flags according to whether the
	 * configuration has the debug option set, rather than capturing/propagating
	 * the conditional expression.  In this example, the result is
	 * <code>-fstack-protector-all</code> if the configuration has the
	 * debug option set, and <code>-fstack-protector-strong</code> otherwise.
	 * 
	 * @param collectedOptions An accumulator for the applicable ones of the
	 *     flags parsed as build-configuration-specific
	 * @param config A configuration
	 * @param option A possible build-configuration-specific option
	 * 
	 * @return {@code true} if the option was build-configuration-specific
	 *     and its applicable flags were collected; {@code false}, otherwise
	 */
	private static boolean parseVariantSpecificOptions(Collection<? super String> collectedOptions,
			IConfiguration config, String option) {
		
		// The pattern matches only a whole option of the form $(if $(filter g,$(VARIANTS)),A,B);
		// group 1 is the debug branch and group 2 the non-debug branch. Both groups are greedy, so
		// with more than one comma in the arguments, group 1 takes everything up to the last
		// comma.
		Matcher m = DEBUG_VARIANT_FILTER.matcher(option);
		boolean result = m.matches();
		
		if (result) {
			String matchedGroup;
			
			// Only the compiler's debug option itself is tested here, not isDebug, so a
			// configuration that has profile or coverage set together with debug still takes the
			// debug branch.
			if (hasDebugOptionSet(config)) {
				// Collect the first group
				matchedGroup = m.group(1);
			} else {
				// Collect the second group
				matchedGroup = m.group(2);
			}
			
			// The chosen branch is split with makefile tokenizing rules, so a quoted value such as
			// '-fstack-protector-all' goes in as one flag, and a branch with several flags adds
			// several entries.
			Iterators.addAll(collectedOptions, MakeStringTokenizer.on(matchedGroup).makefileDefaults());
			
			
		}
		
		return result;
	}
	
	/**
	 * Extracts compiler settings from the compiler flags in their
	 * build-variable definition.
	 * 
	 * @param config A configuration to receive the relevant settings
	 * @param flags The compiler flags to assign
	 */
	public static void setCompilerFlags(IConfiguration config, Iterable<String> flags) {
		ITool compiler = getTool(config, COMPILER_TOOL);
		
		if (compiler != null) {
			boolean debug = false;
			boolean enhancedSecurity = false;
			boolean pie = false;
			
			List<String> defines = Lists.newArrayListWithExpectedSize(3);
			List<String> leftOvers = Lists.newArrayListWithExpectedSize(3);
			
			PutBackIterator<String> iter = new BasicPutBackIterator<String>(flags.iterator());
			while (iter.hasNext()) {
				String next = iter.next();
				
				if (next.startsWith("-D")) {
					// The loop reads the same put-back iterator, so tokens taken for an initializer
					// are skipped by this loop, and a token pushed back is read again by it.
					String macro = parseSymbolDefinition(next.substring(2), iter);
					if (StringUtil.isNonBlank(macro)) {
						defines.add(macro);
					}
				} else if (next.equals("-g")) {
					debug = true;
				} else if (next.equals("-fstack-protector-strong")) {
					enhancedSecurity = true;
				} else if (next.equals("-fPIE")) {
					pie = true;
				} else if (next.startsWith("$(if") && next.endsWith("-fPIE)")) {
					// The PIE option depends on debug/release.  The
					// selectable debug/release option doesn't mean there
					// isn't another option for debug/release
					pie = !isSharedLibrary(config) && !hasDebugOptionSet(config);
				} else if (!parseVariantSpecificOptions(leftOvers, config, next)) {
					// Toss all others to the leftOvers
					leftOvers.add(next);
				}
			}
			
			// Only store boolean options if they are indicative
			if (debug) {
				setOption(config, compiler, COMPILER_OPTION_DEBUG, debug);
			}
			
			if (enhancedSecurity) {
				setOption(config, compiler, COMPILER_OPTION_ENHANCED_SECURITY, enhancedSecurity);
			}
			
			if (pie) {
				setOption(config, compiler, COMPILER_OPTION_PIE, pie);
			}
			
			if (!defines.isEmpty()) {
				// Defines are merged with those already present, keep their order, and drop
				// duplicates.
				addUniqueOptionValues(config, compiler, COMPILER_OPTION_DEFINES, defines);
			}
			
			if (!leftOvers.isEmpty()) {
				addUniqueOptionValues(config, compiler, COMPILER_OPTION_EXTRA, leftOvers);
			}
		}
	}
	
	/**
	 * Extracts linker settings from the linker flags in their
	 * build-variable definition.
	 * 
	 * @param config A configuration to receive the relevant settings
	 * @param flags The linker flags to assign
	 */
	public static void setLinkerFlags(IConfiguration config, Iterable<String> flags) {
		ITool linker = getTool(config, LINKER_TOOL);
		
		if (linker != null) {
			boolean debug = false;
			boolean enhancedSecurity = false;
			boolean pie = false;
			
			List<String> leftOvers = Lists.newArrayListWithExpectedSize(3);
			
			Iterator<String> iter = flags.iterator();
			while (iter.hasNext()) {
				String next = iter.next();
				
				if (next.equals("-g")) {
					debug = true;
				} else if (next.equals("-Wl,-z,relro") || next.equals("-Wl,-z,now")) {
					enhancedSecurity = true;
				} else if (next.equals("-pie")) {
					pie = true;
				} else if (next.startsWith("$(if") && next.endsWith("-pie)")) {
					// The PIE option depends on debug/release.  The
					// selectable debug/release option doesn't mean there
					// isn't another option for debug/release
					pie = !isSharedLibrary(config) && !hasDebugOptionSet(config);
				} else if (!parseVariantSpecificOptions(leftOvers, config, next)) {
					// Toss all others to the leftOvers
					leftOvers.add(next);
				}
			}
			
			// Only store boolean options if they are indicative
			if (debug) {
				setOption(config, linker, LINKER_OPTION_DEBUG, debug);
			}
			
			if (enhancedSecurity) {
				setOption(config, linker, LINKER_OPTION_ENHANCED_SECURITY, enhancedSecurity);
			}
			
			if (pie) {
				setOption(config, linker, LINKER_OPTION_PIE, pie);
			}
			
			if (!leftOvers.isEmpty()) {
				addUniqueOptionValues(config, linker, LINKER_OPTION_EXTRA, leftOvers);
			}
		}
	}
	
	/**
	 * Sets a configuration's include path.
	 * 
	 * @param config A configuration to update
	 * @param path A definitive list of directories to set
	 */
	public static void setIncludePath(IConfiguration config, String ... path) {
		ITool compiler = getTool(config, COMPILER_TOOL);
		
		if (compiler != null) {
			setListOption(config, compiler, COMPILER_OPTION_INCLUDE_PATH, path);
		}
	}
	
	/**
	 * Adds directories to a configuration's include path.
	 * 
	 * @param config A configuration to update
	 * @param dirs Directories to add (ahead of the existing ones)
	 */
	public static void addIncludePath(IConfiguration config, Iterable<String> dirs) {
		// For an empty input the tool lookup is skipped, so the option is never rewritten.
		ITool compiler = Iterables.isEmpty(dirs)
				? null	// Minor optimization
				: getTool(config, COMPILER_TOOL);
		
		if (compiler != null) {
			// The new directories go first and the old ones follow. A directory already present
			// moves up to its new position and is not listed twice.
			Set<String> newIncpath = Sets.newLinkedHashSet(dirs);
			
			// Pick up old stuff
			newIncpath.addAll(getListOption(config, compiler, COMPILER_OPTION_INCLUDE_PATH));
			setListOption(config, compiler, COMPILER_OPTION_INCLUDE_PATH, newIncpath);
		}
	}
	
	/**
	 * Queries a configuration's include path.
	 * 
	 * @param config A configuration to query
	 * @return The configuration's include path
	 * @see #addIncludePath(IConfiguration, Iterable)
	 */
	public static List<String> getIncludePath(IConfiguration config) {
		List<String> result = Collections.emptyList();
		ITool compiler = getTool(config, COMPILER_TOOL);
		
		if (compiler != null) {
			result = getListOption(config, compiler, COMPILER_OPTION_INCLUDE_PATH);
		}
		
		return result;
	}
	
	/**
	 * Updates a configuration's linker libraries.
	 * 
	 * @param config The configuration to update
	 * @param libraries A definitive list of libraries to set
	 */
	public static void setLibraries(IConfiguration config, String ... libraries) {
		ITool linker = getTool(config, LINKER_TOOL);
		
		if (linker != null) {
			setListOption(config, linker, LINKER_OPTION_LIBRARIES, libraries);
		}
	}
	
	/**
	 * Adds to a configuration's linker libraries.
	 * 
	 * @param config The configuration to update
	 * @param libraries Libraries to add
	 */
	public static void addLibraries(IConfiguration config, Iterable<String> libraries) {
		ITool linker = Iterables.isEmpty(libraries)
				? null	// Minor optimization
				: getTool(config, LINKER_TOOL);
		
		if (linker != null) {
			// Unlike the path methods, the existing libraries keep their places and new ones are
			// appended, because link order matters. Duplicates are dropped.
			Set<String> newLibs = Sets.newLinkedHashSet(
					getListOption(config, linker, LINKER_OPTION_LIBRARIES));
			
			Iterables.addAll(newLibs, libraries);
			setListOption(config, linker, LINKER_OPTION_LIBRARIES, newLibs);
		}
	}
	
	/**
	 * Queries a configuration's linker libraries.
	 * 
	 * @param config The configuration to query
	 * @return The configuration's linker libraries
	 * @see #addLibraries(IConfiguration, Iterable)
	 */
	public static List<String> getLibraries(IConfiguration config) {
		List<String> result;
		ITool linker = getTool(config, LINKER_TOOL);
		
		if (linker != null) {
			result = getListOption(config, linker, LINKER_OPTION_LIBRARIES);
		} else {
			result = Lists.newArrayListWithExpectedSize(0);
		}
		
		return result;
	}
	
	/**
	 * Updates a configuration's linker lookup path.
	 * 
	 * @param config The configuration to update
	 * @param path A definitive list of directories to set
	 */
	public static void setLibraryPath(IConfiguration config, String ... path) {
		ITool linker = getTool(config, LINKER_TOOL);
		
		if (linker != null) {
			setListOption(config, linker, LINKER_OPTION_LIBRARY_PATH, path);
		}
	}
	
	/**
	 * Adds to a configuration's linker lookup path.
	 * 
	 * @param config The configuration to update
	 * @param dirs Directories to add (ahead of the existing ones)
	 */
	public static void addLibraryPath(IConfiguration config, Iterable<String> dirs) {
		ITool linker = Iterables.isEmpty(dirs)
				? null	// Minor optimization
				: getTool(config, LINKER_TOOL);
		
		if (linker != null) {
			// The new directories come first and existing entries follow without duplicates, as in
			// addIncludePath.
			Set<String> newLibpath = Sets.newLinkedHashSet(dirs);
			
			// Pick up old stuff
			newLibpath.addAll(getListOption(config, linker, LINKER_OPTION_LIBRARY_PATH));
			setListOption(config, linker, LINKER_OPTION_LIBRARY_PATH, newLibpath);
		}
	}
	
	/**
	 * Queries a configuration's linker lookup path.
	 * 
	 * @param config A configuration to query
	 * @return The configuration's linker directories
	 * @see #addLibraryPath(IConfiguration, Iterable)
	 */
	public static List<String> getLibraryPath(IConfiguration config) {
		List<String> result;
		ITool linker = getTool(config, LINKER_TOOL);
		
		if (linker != null) {
			result = getListOption(config, linker, LINKER_OPTION_LIBRARY_PATH);
		} else {
			result = Lists.newArrayListWithExpectedSize(0);
		}
		
		return result;
	}
	
	/**
	 * Updates a configuration's build language.
	 * 
	 * @param config The configuration to update
	 * @param lang The language in which it is mainly built
	 */
	public static void setLanguage(IConfiguration config, Language lang) {
		switch (lang) {
		case CPP:
			ITool linker = getTool(config, LINKER_TOOL);
			if (linker != null) {
				setOption(config, linker, LINKER_OPTION_LANG_CPP, true);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Configures source entries that comprise a configuration.  These options
	 * are actually part of the underlying configuration and not the project
	 * description.
	 * 
	 * @param config The configuration to receive the new setting
	 * @param entries The source entries to set
	 */
	public static void setSourceEntries(IConfiguration config, Iterable<? extends ICSourceEntry> entries) {
		config.setSourceEntries(Iterables.toArray(entries, ICSourceEntry.class));
	}
	
	/**
	 * Queries the source entries of a configuration.
	 * 
	 * @param config The configuration to query
	 * @return Its source entries
	 * @see #setSourceEntries(IConfiguration, Iterable)
	 */
	public static Iterable<? extends ICSourceEntry> getSourceEntries(IConfiguration config) {
		return Arrays.asList(config.getSourceEntries());
	}
	
	/**
	 * Queries the source entries of a project's currently active configuration.
	 * 
	 * @param project The project to query
	 * @return Its source entries
	 * 
	 * @see #getSourceEntries(IConfiguration)
	 */
	public static Iterable<? extends ICSourceEntry> getSourceEntries(IProject project) {
		Iterable<? extends ICSourceEntry> result = Collections.emptyList();
		
		IConfiguration config = getActiveConfiguration(project);
		if (config != null) {
			result = getSourceEntries(config);
		}
		
		return result;
	}
	
	/**
	 * Queries whether a configuration is for building a shared library.
	 * 
	 * @param config A configuration
	 * @return Whether it is for a shared library
	 */
	public static boolean isSharedLibrary(IConfiguration config) {
		return "org.eclipse.cdt.build.core.buildArtefactType.sharedLib".equals(	//$NON-NLS-1$
				MBSMetadataUtil.getBuildVariable(config, "org.eclipse.cdt.build.core.buildArtefactType"));	//$NON-NLS-1$
	}
	
	/**
	 * Updates the named <code>option</code> in the managed-build <code>config</code>
	 * option held by the specified <code>holder</code>.
	 * 
	 * @param config
	 * @param holder
	 * @param optionID
	 * @param value
	 */
	public static void setOption(IConfiguration config, IHoldsOptions holder, String optionID,
			String value) {
		
		// Setters look the option up among the extension definitions by its exact id, while the
		// getters match by superclass id in the holder. A missing definition is logged and the
		// setting is skipped.
		IOption option = ManagedBuildManager.getExtensionOption(optionID);
		
		if (option == null) {
			BBTCorePlugin.error("Could not find option " + optionID	//$NON-NLS-1$
					+ " to set in configuration.",	//$NON-NLS-1$
					null);
		} else {
			ManagedBuildManager.setOption(config, holder, option, value);
		}
	}

	/**
	 * Updates the named <code>option</code> in the managed-build <code>config</code>
	 * option held by the specified <code>holder</code>.
	 * 
	 * @param config
	 * @param holder
	 * @param optionID
	 * @param value
	 */
	public static void setOption(IConfiguration config, IHoldsOptions holder, String optionID,
			boolean value) {
		
		IOption option = ManagedBuildManager.getExtensionOption(optionID);
		
		if (option == null) {
			BBTCorePlugin.error("Could not find option " + optionID	//$NON-NLS-1$
					+ " to set in configuration.",	//$NON-NLS-1$
					null);
		} else {
			ManagedBuildManager.setOption(config, holder, option, value);
		}
	}
	
	/**
	 * Updates the named <code>option</code> in the managed-build <code>config</code>
	 * option held by the specified <code>holder</code>.
	 * 
	 * @param config
	 * @param holder
	 * @param optionID
	 * @param values
	 */
	public static void setListOption(IConfiguration config, IHoldsOptions holder,
			String optionID, String... values) {
		
		IOption option = ManagedBuildManager.getExtensionOption(optionID);
		
		if (option == null) {
			BBTCorePlugin.error("Could not find list option " + optionID	//$NON-NLS-1$
					+ " to set in configuration.",	//$NON-NLS-1$
					null);
		} else {
			ManagedBuildManager.setOption(config, holder, option, values);
		}
	}

	/**
	 * Updates the named <code>option</code> in the managed-build <code>config</code>
	 * option held by the specified <code>holder</code>.
	 * 
	 * @param config
	 * @param holder
	 * @param optionID
	 * @param values
	 */
	public static void setListOption(IConfiguration config, IHoldsOptions holder,
			String optionID, Iterable<String> values) {
		IOption option = ManagedBuildManager.getExtensionOption(optionID);
		
		if (option == null) {
			BBTCorePlugin.error("Could not find list option " + optionID	//$NON-NLS-1$
					+ " to set in configuration.",	//$NON-NLS-1$
					null);
		} else {
			ManagedBuildManager.setOption(config, holder, option,
					Iterables.toArray(values, String.class));
		}
	}
	
	/**
	 * Adds an arbitrary list of values to an option in the specified <code>holder</code>,
	 * throwing out redundancies while retaining the values that are already there.
	 * This supports additive configuration of options such as <code>-D</code> definitions.
	 * 
	 * @param config
	 * @param holder
	 * @param optionID
	 * @param values
	 */
	public static void addUniqueOptionValues(IConfiguration config, IHoldsOptions holder,
			String optionID, Iterable<String> values) {
		
		if (!Iterables.isEmpty(values)) {
			// Pick up old values
			Set<String> newValues = Sets.newLinkedHashSet();
			newValues.addAll(getListOption(config, holder, optionID));
			Iterables.addAll(newValues, values);
			
			setListOption(config, holder, optionID, newValues);
		}
	}
	
	/**
	 * Queries the boolean-type option named by <code>optionID</code> in the specified
	 * <code>holder</code>, reporting the <code>defaultValue</code> if the option is
	 * absent or there was an error obtaining the proper setting.
	 * 
	 * @param config
	 * @param holder
	 * @param optionID
	 * @param defaultValue
	 * 
	 * @return The value of the <code>holder</code>'s <code>option</code>
	 */
	public static boolean getOption(IConfiguration config, IHoldsOptions holder, String optionID,
			boolean defaultValue) {
		
		boolean result = defaultValue;
		
		// The option is found through its superclass id, so it resolves to the holder's own
		// instance of the option.
		IOption option = holder.getOptionBySuperClassId(optionID);
		if (option != null) {
			try {
				result = option.getBooleanValue();
			} catch (BuildException e) {
				BBTCorePlugin.error("Error accessing option " + optionID	//$NON-NLS-1$
						+ " in configuration.",	//$NON-NLS-1$
						e);
			}
		}
		
		return result;
	}
	
	/**
	 * Queries the String-type option named by <code>optionID</code> in the specified
	 * <code>holder</code>, reporting the <code>defaultValue</code> if the option is
	 * absent or there was an error obtaining the proper setting.
	 * 
	 * @param config
	 * @param holder
	 * @param optionID
	 * @param defaultValue
	 * 
	 * @return The value of the <code>holder</code>'s <code>option</code>
	 */
	public static String getOption(IConfiguration config, IHoldsOptions holder, String optionID,
			String defaultValue) {
		
		String result = defaultValue;
		
		IOption option = holder.getOptionBySuperClassId(optionID);
		if (option != null) {
			try {
				result = option.getStringValue();
			} catch (BuildException e) {
				BBTCorePlugin.error("Error accessing option " + optionID	//$NON-NLS-1$
						+ " in configuration.",	//$NON-NLS-1$
						e);
			}
		}
		
		return result;
	}

	/**
	 * Queries the String-list-type option named by <code>optionID</code> in the specified
	 * <code>holder</code>, reporting the <code>defaultValue</code> if the option is
	 * absent or there was an error obtaining the proper setting.
	 * 
	 * @param config
	 * @param holder
	 * @param optionID
	 * @param defaultValue
	 * 
	 * @return The value of the <code>holder</code>'s list <code>option</code>
	 */
	public static List<String> getListOption(IConfiguration config, IHoldsOptions holder, String optionID,
			String... defaultValue) {
		
		String[] result = defaultValue;
		IOption option = holder.getOptionBySuperClassId(optionID);
		if (option != null) {
			try {
				result = option.getBasicStringListValue();
			} catch (BuildException e) {
				BBTCorePlugin.error("Error accessing option " + optionID	//$NON-NLS-1$
						+ " in configuration.",	//$NON-NLS-1$
						e);
			}
		}
		
		// A fresh mutable copy is returned, so callers may change it without touching the option
		// or the default array.
		return Lists.newArrayList(result);
	}

	/**
	 * Queries the tool in a configuration having the specified <code>id</code>.
	 * 
	 * @param config
	 * @param id
	 * 
	 * @return The configuration's tool, or <code>null</code> if there is none
	 */
	public static ITool getTool(IConfiguration config, String id) {
		ITool result = null;
		
		ITool[] tools = config.getToolsBySuperClassId(id);
		// Only the first tool deriving from the id is used. Any further ones are ignored.
		if (tools.length > 0) {
			result = tools[0];
		}
		
		return result;
	}
	
}
