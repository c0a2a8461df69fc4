/*
 * Builds a new Cascades C/C++ project in the workspace from the settings a New Project Wizard
 * collects, and can undo that creation. createProject drives the work: it creates or reuses the
 * project, applies extension-contributed enhancers, sets up a CDT makefile project with one build
 * configuration per CPU and build variant, adds natures, renders the template and finally writes
 * and fills bar-descriptor.xml. createMakefileProject must run before template rendering and
 * descriptor editing, because it sets the layout and the assets and src folders those steps read.
 * Artifact type and code generation are loaded from ISettings at construction and saved back on
 * each createProject call.
 */
package com.brarovia.tad.tools.qml.project.internal.wizard;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.Asset;
import com.alrarix.tools.bbt.appdescriptor.Configuration;
import com.alrarix.tools.bbt.appdescriptor.Container;
import com.alrarix.tools.bbt.appdescriptor.PlatformArchKind;
import com.alrarix.tools.bbt.core.BBTProjectNature;
import com.alrarix.tools.bbt.core.model.BlackBerryTabletXML;
import com.alrarix.tools.bbt.core.packaging.BBTAsset;
import com.alrarix.tools.bbt.core.sdk.IBBTConfiguration;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.core.sdk.InvalidSDKException;
import com.alrarix.tools.bbt.xml.core.model.IPathResolver;
import com.alrarix.tools.bbt.xml.core.validation.ValidationUtil;
import com.alrarix.tools.ide.bbt.core.BBTNativeSDK;
import com.alrarix.tools.ide.bbt.internal.core.mbs.ArtifactType;
import com.alrarix.tools.ide.bbt.internal.core.mbs.BuildStyle;
import com.alrarix.tools.ide.bbt.internal.core.mbs.BuildVariant;
import com.alrarix.tools.ide.bbt.internal.core.mbs.Language;
import com.alrarix.tools.ide.bbt.internal.core.mbs.MBSUtil;
import com.alrarix.tools.ide.bbt.internal.core.model.AppDescriptorModel;
import com.alrarix.tools.ide.bbt.internal.core.model.IDEPathResolver;
import com.alrarix.tools.ide.bbt.internal.core.model.RequiredLibrariesDependencyAnalyzer;
import com.alrarix.tools.ide.bbt.internal.core.packaging.BBTAssetPredicates;
import com.alrarix.tools.ide.core.preferences.PreferenceManager;
import com.alrarix.tools.ide.qde.managedbuilder.internal.core.templates.IQNXProjectContext;
import com.alrarix.tools.ide.qde.managedbuilder.internal.core.templates.OutputKind;
import com.alrarix.tools.ide.qde.managedbuilder.internal.core.templates.QNXProjectLayout;
import com.alrarix.tools.ide.qde.managedbuilder.internal.core.templates.TemplateFile;
import com.alrarix.tools.ide.utils.target.TargetCPU;
import com.alrarix.tools.ide.utils.target.TargetCPU.Variant;
import com.alrarix.tools.utils.ISettings;
import com.alrarix.tools.utils.StringUtil;
import com.alrarix.tools.utils.collect.Iterables2;
import com.brarovia.tad.tools.qml.core.QMLNature;
import com.brarovia.tad.tools.qml.project.IProjectEnhancer;
import com.brarovia.tad.tools.qml.project.QMLProjectPlugin;
import com.brarovia.tad.tools.qml.project.internal.IProjectTemplate;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.CCProjectNature;
import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.IBinaryParser;
import org.eclipse.cdt.core.envvar.IContributedEnvironment;
import org.eclipse.cdt.core.envvar.IEnvironmentVariable;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.settings.model.CSourceEntry;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.cdt.core.settings.model.ICSourceEntry;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.common.util.EList;
import org.osgi.framework.Bundle;

/**
 * Description of a New Project Wizard configuration, used to create the project.
 */
@SuppressWarnings("restriction")
public class NewProjectDescriptor {

	/**
	 * Ties a created build configuration to the CPU variant and build variant it was made for, so
	 * getDefaultEntryPoint can later work out that configuration's output path.
	 */
	static class ConfigSpec {
		final IConfiguration config;
		final Variant cpuVariant;
		final BuildVariant buildVariant;

		ConfigSpec(IConfiguration config, Variant cpuVariant, BuildVariant buildVariant) {
			this.config = config;
			this.cpuVariant = cpuVariant;
			this.buildVariant = buildVariant;
		}
	}

	private static final String CFGNAME_DEFAULT = "Device-Debug";
	private static final String EXCLUDE_VARIANTLIST = "EXCLUDE_VARIANTLIST";
	private static final String VARIANTLIST = "VARIANTLIST";
	private static final String CPULIST = "CPULIST";
	private static final String TEMPLATE_LIBS = "libs";
	private static final String TEMPLATE_LIBS_NOCODEGEN = "libs.nocode";
	private static final String TEMPLATE_INC_PATH = "path.includes";
	public static final String FILE_NAME = "bar-descriptor.xml";
	private static final String DEFAULT_TEMPLATE_ICON = "templates/project/icons/icon.png";
	private static final String APPLICATION_ICON_ASSET = "icon.png";
	private static final String CONFIG_NAME_DEVICE_RELEASE = "Device-Release";

	/** map CPUs and build variants to configuration names */
	private static final Map<Variant, Map<BuildVariant, String>> CONFIG_NAMES = ImmutableMap.of(
			MBSUtil.DEVICE, ImmutableMap.of(
					BuildVariant.DEBUG, CFGNAME_DEFAULT,
					BuildVariant.RELEASE, CONFIG_NAME_DEVICE_RELEASE,
					BuildVariant.PROFILE, "Device-Profile"),
			MBSUtil.SIMULATOR, ImmutableMap.of(
					BuildVariant.DEBUG, "Simulator-Debug"));

	/**
	 * Persistent wizard settings, read by load under the keys "artifact-type" and "generate-files"
	 * and written back by save.
	 */
	private final ISettings settings;

	/**
	 * Set by createMakefileProject and handed to template.render; both are null until that method
	 * has run.
	 */
	private IFolder assetsFolder;
	private IFolder srcFolder;

	/**
	 * Set only when files are generated; stays null when isGenerateFiles is false.
	 */
	private IFile fileToOpen;

	/**
	 * Assigned by createMakefileProjectLayout and read again by cleanQnxBuildSystem, so the layout
	 * must be created before cleanup runs.
	 */
	private QNXProjectLayout layout;

	/** Name of the configuration to activate when creating the project */
	public static final String BBTP_KEY_NEW_PROJECT_ACTIVE_CONFIG = "newProject.activeConfig";

	/** Workspace bound to this descriptor */
	private final IWorkspace ws;

	/** Provides access to project description */
	private final ICProjectDescriptionManager descMgr = CoreModel.getDefault().getProjectDescriptionManager();

	/** The name of the new project */
	private String name = "cascadesApp";

	/** The location of the new project. */
	private IPath location;

	/** Artifact type to build */
	private ArtifactType artifactType = ArtifactType.EXECUTABLE;

	/** Whether NDK example code shall be generated */
	private boolean generateFiles = true;

	/** The new Project we created */
	private IProject project;

	/** Whether the project storage directory already exists at the time of creation */
	private boolean doNotDelete = true;

	/** Template associated with the New Project Wizard */
	protected IProjectTemplate template;

	/** Extension point id for QML project enhancers */
	private static final String ENHANCER_EXTENSION = "com.brarovia.tad.tools.qml.project.contribution";

	/** Preferences for BBT Wizards */
	private static PreferenceManager bbtPreferences = new PreferenceManager(
																			"com.alrarix.tools.ide.bbt.core");

	/**
	 * load runs last so stored settings override the field defaults (executable, generate files).
	 */
	public NewProjectDescriptor(IWorkspace workspace, ISettings settings) {
		this.ws = workspace;
		this.settings = settings;
		load();
	}

	public final IWorkspace getWorkspace() {
		return ws;
	}

	public final IWorkspaceRoot getWorkspaceRoot() {
		return ws.getRoot();
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * @param location
	 *            This shall be null if the default location shall be selected
	 */
	public void setLocation(IPath location) {
		this.location = location;
	}

	/**
	 * @return null if the default location should be used, a path otherwise
	 */
	public IPath getLocation() {
		return location;
	}

	public void setArtifactType(ArtifactType artifactType) {
		this.artifactType = artifactType;
	}

	public ArtifactType getArtifactType() {
		return artifactType;
	}

	public void setGenerateFiles(boolean generateFiles) {
		this.generateFiles = generateFiles;
	}

	public boolean isGenerateFiles() {
		return generateFiles;
	}

	/**
	 * True only for a makefile build producing an executable; with the default MAKEFILE build
	 * style this reduces to the artifact type being EXECUTABLE.
	 */
	public boolean isGenerateCommonMK() {
		if (isMakefile() && getArtifactType() == ArtifactType.EXECUTABLE) {
			return true;
		}
		return false;
	}

	public IFile getFileToOpen() {
		return fileToOpen;
	}

	/**
	 * Load settings from persistent storage
	 */
	private void load() {
		// When the stored key is absent or not recognised, forKey is expected to yield null and
		// the EXECUTABLE default is kept.
		ArtifactType at = ArtifactType.forKey(settings.get("artifact-type"));
		if (at != null) {
			setArtifactType(at);
		}
		// Checks presence first so a missing key leaves generateFiles at its default of true
		// instead of reading a stored false.
		if (settings.get("generate-files") != null) {
			setGenerateFiles(settings.getBoolean("generate-files"));
		}
	}

	/**
	 * Save settings to persistent storage
	 */
	private void save() {
		settings.put("artifact-type", getArtifactType().key());
		settings.put("generate-files", isGenerateFiles());
	}

	/**
	 * Creates the project with its natures, build configurations, template files and
	 * application descriptor.
	 */
	public IProject createProject(IProgressMonitor progress) throws CoreException {

		// Five units of work, split among project creation, opening, CDT creation, the C++ nature
		// and the icon copy.
		SubMonitor monitor = SubMonitor.convert(progress, 5);
		// Recorded before anything is created, so revert deletes only a project whose directory
		// did not exist beforehand.
		doNotDelete = storageDirectoryExists();

		// store the wizard settings
		save();

		IProject result;
		// A project supplied through setProject is reused; otherwise a new one is created and
		// remembered in the project field, which later steps such as initProject and
		// getSafeProjectName rely on.
		if (project == null) {
			IProjectDescription description = getWorkspace().newProjectDescription(getName());
			// A location equal to the workspace root is treated like no location, leaving the
			// description at its default place.
			if (getLocation() != null && !getLocation().equals(getWorkspaceRoot().getLocation())) {
				description.setLocation(getLocation());
			}
			result = getWorkspaceRoot().getProject(getName());
			result.create(description, monitor.newChild(1));
			project = result;
		} else {
			result = project;
		}

		result.open(monitor.newChild(1));
		IProjectDescription description = result.getDescription();
		// Enhancers edit the description in memory; the edits only take effect through the
		// setDescription call that follows.
		applyRegisteredEnhancers(description);
		result.setDescription(description, monitor);

		ICProject cproject = CoreModel.getDefault().create(result);
		// The CDT project is created only once, so calling createProject on a project that is
		// already a C project skips this step.
		if (cproject == null || !cproject.exists()) {
			IProgressMonitor sub = monitor.newChild(1);
			sub.setTaskName("Creating BlackBerry Cascades C++ Project");
			// create the C/C++ project - do not set active configuration
			CCorePlugin.getDefault().createCDTProject(result.getDescription(), result, null/*
																							 * config
																							 */);
			sub.done();
		}

		// Must run before the natures, template rendering and descriptor editing, since it fills
		// assetsFolder, srcFolder and layout and returns the entry-point asset for each
		// non-default configuration.
		Multimap<String, ? extends BBTAsset> perConfigAssets = createMakefileProject(result);

		BBTProjectNature.addNature(result);
		// add the validation builder
		ValidationUtil.ensureValidationBuilder(result);
		// add the C++ nature
		if (getLanguage() == Language.CPP && !project.hasNature(CCProjectNature.CC_NATURE_ID)) {
			CCProjectNature.addCCNature(project, monitor.newChild(1));
		}
		// add the QML nature
		if (!project.hasNature("com.brarovia.tad.tools.qml.core.qmlNature")) {
			QMLNature.addNature(project);
		}
		// template.render receives the folders created by createMakefileProject; its returned file
		// becomes the one the wizard opens.
		if (isGenerateFiles()) {
			fileToOpen = template.render(project, monitor, assetsFolder, srcFolder);
		}

		// Finally create application descriptor
		TemplateFile<IFile> xmlFile = getBlackBerryAppXMLFile();
		if (xmlFile != null) {
			IFile bbaXML = project.getFile(FILE_NAME);
			IFile bbtXML = project.getFile("blackberry-tablet.xml");
			// Checked before createFile so the descriptor is only edited when this call created
			// it; together with the always-false overwrite predicate, an existing
			// bar-descriptor.xml or blackberry-tablet.xml is left untouched.
			boolean alreadyExists = (bbaXML != null && bbaXML.exists()) || (bbtXML != null && bbtXML.exists());
			xmlFile.createFile();

			// copy the application icon into the project if it is missing
			final IFile iconFile = getProject().getFile(APPLICATION_ICON_ASSET);
			// An existing icon.png in the project root is kept; otherwise the template icon or the
			// bundled default is copied in, and an IOException while reading it aborts creation
			// with a CoreException.
			if (!iconFile.exists()) {
				URL icon = getApplicationIconFile();
				if (icon != null) {
					try {
						InputStream iconStream = icon.openStream();
						if (iconStream != null) {
							iconFile.create(iconStream, false, monitor.newChild(1));
						}
					} catch (IOException e) {
						throw QMLProjectPlugin.error("Cannot create application icon in project.", e);
					}
				}
			}

			// only modify application descriptor if it didn't exist prior to
			// creating the file from the template
			if (!alreadyExists) {

				// The SDK is resolved for this project; a validation status of ERROR severity or
				// higher stops creation before the descriptor is edited.
				IBlackBerryTabletSDKDescriptor sdk = IBlackBerryTabletSDKDescriptor.IRegistry.INSTANCE
						.getSDK(BBTNativeSDK.KIND, project);
				IStatus valid = sdk.getValidator().validate();
				if (valid.getSeverity() >= IStatus.ERROR) {
					throw QMLProjectPlugin.error("Selected NDK is not valid", new InvalidSDKException(valid));
				}
				BlackBerryTabletXML bbtXMLModel = sdk.getBlackBerryTabletXML(getProject());
				bbtXMLModel.getConfiguration().getChildren();
				AppDescriptor app = (AppDescriptor) bbtXMLModel.getModel();
				ICProjectDescription projDesc = CoreModel.getDefault().getProjectDescription(result, false);

				String safeProjectName = getSafeProjectName();
				String projectName = project.getName();

				// set architecture in descriptor file
				for (Configuration next : app.getConfigurations()) {
					// set the CPU for the configuration
					ICConfigurationDescription cfgDesc = projDesc.getConfigurationById(next.getName());
					if (cfgDesc != null) {
						Variant cpu = MBSUtil.getCPU(cfgDesc);
						if (!cpu.isNull()) {
							next.setPlatformArchitecture(PlatformArchKind.get(cpu.key()));
						}
					}
					EList<Asset> assets = next.getAssets();

					// Rewrites asset paths that end with the raw project name, for example a
					// source path ending in "P" for project "P" becomes one ending in the safe
					// name; paths already ending in the safe name are skipped, so when both names
					// are equal nothing changes.
					for (Asset asset : assets) {
						// use the safe project name in asset paths
						if (!asset.getSourcePath().endsWith(safeProjectName)
								&& asset.getSourcePath().endsWith(projectName)) {
							asset.setSourcePath(asset.getSourcePath().replace(projectName, safeProjectName));
							asset.setTargetPath(asset.getTargetPath().replace(projectName, safeProjectName));
						}
					}
				}

				// Add the general asset, then any assets that depend on the active config
				// (the libraries overriding those on the target)
				Collection<BBTAsset> assetsForAllConfigs = new LinkedList<>();
				// The icon asset goes to every configuration, along with any library overrides
				// computed for the active configuration only.
				assetsForAllConfigs.add(new BBTAsset(APPLICATION_ICON_ASSET, null, BBTAsset.BBTAssetType.OTHER));
				ICConfigurationDescription activeConfig = projDesc.getActiveConfiguration();
				if (activeConfig != null) {
					Configuration bbtConfig = app.getConfigurationByName(activeConfig.getName());
					if (bbtConfig != null) {
						// The CPU variant is recovered from the architecture literal that the loop
						// above wrote into the descriptor configuration.
						assetsForAllConfigs.addAll(getTargetOverrideLibraryAssets(bbtConfig, activeConfig, TargetCPU
								.variantForKey(bbtConfig.getPlatformArchitecture().getLiteral())));
					}
				}
				addAssets(bbtXMLModel, assetsForAllConfigs, perConfigAssets);
				// Switch launcher entry point if needed
				if (template.useCascadesLauncher()) {
					Configuration releaseConfig = app.getConfigurationByName(CONFIG_NAME_DEVICE_RELEASE);
					if (releaseConfig != null) {
						releaseConfig.setEntryPointType("Qnx/Cascades");
					}
				}

				bbtXMLModel.save();
			}
		}

		monitor.done();
		return result;
	}

	/**
	 * Enhancers come from the contribution extension point; an element contributes only when it
	 * has exactly one newProject child, and each enhancer child there is instantiated from its
	 * class attribute and applied in registry order.
	 */
	private void applyRegisteredEnhancers(final IProjectDescription description) throws CoreException {
		IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
		IConfigurationElement[] configs = extensionRegistry.getConfigurationElementsFor(ENHANCER_EXTENSION);
		for (IConfigurationElement configurationElement : configs) {
			IConfigurationElement[] newProjects = configurationElement.getChildren("newProject");
			if (newProjects.length == 1) {
				IConfigurationElement[] enhancers = newProjects[0].getChildren("enhancer");
				for (IConfigurationElement element : enhancers) {
					IProjectEnhancer enhancer = (IProjectEnhancer) element.createExecutableExtension("class");
					enhancer.enhance(description);
				}
			}
		}
	}

	/**
	 * Add assets to the barDescriptor
	 */
	private void addAssets(BlackBerryTabletXML bbtXML, Iterable<? extends BBTAsset> generalAssets,
			Multimap<String, ? extends BBTAsset> perConfigAssets) throws CoreException {
		// create the basic bar descriptor model
		IBBTConfiguration rootConfig = bbtXML.getConfiguration();
		// General assets go on the root configuration; per-configuration assets go on the child
		// whose name matches a multimap key.
		rootConfig.addAssets(generalAssets);
		if (perConfigAssets != null) {
			for (IBBTConfiguration next : rootConfig.getChildren()) {
				Iterable<? extends BBTAsset> toAdd = perConfigAssets.get(next.getName());
				if (toAdd != null) {
					// When the new assets bring an entry point, existing entry points are removed
					// first, so the configuration does not end up with two.
					Predicate<? super BBTAsset> isEntry = BBTAssetPredicates.isA(BBTAsset.BBTAssetType.ENTRY_POINT);
					if (Iterables2.exists(toAdd, isEntry)) {
						next.removeAssets(Iterables.filter(next.getAssets(), isEntry));
					}
					next.addAssets(toAdd);
				}
			}
		}
	}

	/**
	 * Checks for any overriding versions of those libraries on the target platform and return assets that override
	 * those on the ndks
	 */
	protected Collection<? extends BBTAsset> getTargetOverrideLibraryAssets(Container container,
			ICConfigurationDescription config, Variant arch) {
		// For each template library name N the file "libN.so" is resolved for the given
		// architecture and configuration; unresolved names and libraries already on the target are
		// skipped.
		Collection<BBTAsset> result = Lists.newArrayList();
		Supplier<IProject> project = Suppliers.ofInstance(getProject());
		IPathResolver pathResolver = new IDEPathResolver(project);
		AppDescriptorModel model = new AppDescriptorModel(project, pathResolver);
		RequiredLibrariesDependencyAnalyzer analyzer = (RequiredLibrariesDependencyAnalyzer) model
				.getAssetDependencyAnalyzer();
		// add the template libraries that are not target libraries
		for (String next : getLibs()) {
			String resolved = analyzer.resolveLibraryLocation(arch, config, new StringBuilder().append("lib")
					.append(next).append(".so").toString());
			if (resolved != null) {
				if (!analyzer.isTargetLibrary(arch, resolved)) {
					// The asset path is the resolved location made relative to the container by
					// the path resolver.
					String path = pathResolver.deresolve(container, resolved);
					IPath source = new Path(resolved);
					IBinaryParser.IBinaryShared shlib = (IBinaryParser.IBinaryShared) model.getBinaryObject(
							source,
							IBinaryParser.IBinaryShared.class);
					if (shlib != null) {
						String soname = shlib.getSoName();
						// The shared object's SONAME is preferred as the asset name; a blank one
						// falls back to the file name, for example "libN.so".
						if (StringUtil.isBlank(soname)) {
							soname = source.lastSegment();
						}
						result.add(new BBTAsset(path, soname,
								BBTAsset.BBTAssetType.SHARED_LIBRARY));
					}
				}
			}
		}
		return result;
	}

	public IProject getProject() {
		return project;
	}

	/**
	 * @return whether the project storage directory already exists on disk
	 */
	public boolean storageDirectoryExists() {
		// Without a location the check is the workspace root plus the project name; a location
		// equal to the root also gets the name appended, while any other location is checked as
		// given.
		boolean result = false;

		IPath location = getLocation();
		if (location != null) {
			if (!location.equals(getWorkspaceRoot().getLocation())) {
				// not workspace root... use the location as is
				result = location.toFile().exists();
			} else {
				// workspace root... use the appended name
				result = location.append(getName()).toFile().exists();
			}
		} else {
			// check workspace dir
			location = getWorkspaceRoot().getLocation();
			if (location != null) {
				// append the name for error checking
				location = location.append(getName());
				result = location.toFile().exists();
			}
		}

		return result;
	}

	/**
	 * Reverts any changes that were made to the workspace, i.e.: removes the workbench project and
	 * all files from the file system.
	 */
	public void revert() throws CoreException {
		// Deletes the project and its contents only when its directory did not exist before
		// createProject; the reference is cleared either way so a later createProject builds a
		// fresh project.
		if (project != null && !doNotDelete) {
			project.delete(true, null /* monitor */);
		}
		project = null;
	}

	/**
	 * Reads the name and location from the given project, so it must not be null; createProject
	 * then reuses this project instead of creating one.
	 */
	public void setProject(IProject newProject) {
		this.project = newProject;
		setName(project.getName());
		setLocation(newProject.getLocation());
	}

	/**
	 * Creates the Makefile configurations
	 * Sub classes may override
	 */
	protected Multimap<String, ? extends BBTAsset> createMakefileProject(IProject project) throws CoreException {
		// Returns, keyed by configuration name, the default entry-point asset of each
		// configuration except Device-Debug, which is created separately and not added to the spec
		// list.
		Multimap<String, BBTAsset> result = ArrayListMultimap.create();

		// Create a new (empty) C/C++ project description for this project
		ICProjectDescription description = descMgr.createProjectDescription(project, false, false);
		// initProject builds its info from the project field rather than the parameter, so
		// createProject must have set that field first.
		ManagedProject managed = initProject(description);
		IQNXProjectContext ctx = IQNXProjectContext.Factory.INSTANCE.create(project);

		// generate directory layout
		QNXProjectLayout layout = createMakefileProjectLayout();
		// Folders are ensured after the layout is generated; srcFolder must be set before any
		// createMakefileConfiguration call because it becomes each configuration's source entry.
		layout.generate(ctx);
		assetsFolder = ctx.ensureFolder(new Path("assets"));
		this.srcFolder = ctx.ensureFolder(new Path("src"));
		ctx.ensureFolder(new Path("translations"));

		IConfiguration defaultConfig = createMakefileConfiguration(managed, description, CFGNAME_DEFAULT,
				MBSUtil.DEVICE, BuildVariant.DEBUG);

		// Device-Debug is made active as the fallback before the other configurations exist.
		description.setActiveConfiguration(ManagedBuildManager.getDescriptionForConfiguration(defaultConfig));

		IConfiguration toActivate = defaultConfig;
		String activeName = getInitialActiveConfigurationName();
		List<ConfigSpec> configs = Lists.newArrayList();
		for (Variant cpuVariant : CONFIG_NAMES.keySet()) {
			for (Map.Entry<BuildVariant, String> next : CONFIG_NAMES.get(cpuVariant).entrySet()) {
				String configName = next.getValue();
				// Device-Debug already exists and is skipped; Device-Profile is skipped unless the
				// template supports profiling, so two or three more configurations are added.
				if (CFGNAME_DEFAULT.equals(configName)
						|| ("Device-Profile".equals(configName) && !template.isSupportedProfile())) {
					continue;
				}
				BuildVariant buildVariant = next.getKey();
				IConfiguration config = createMakefileConfiguration(managed, description, configName,
						cpuVariant, buildVariant);
				addEnvironment(config, CPULIST, cpuVariant.cpu().key(),
						buildVariant.isDebug() ? VARIANTLIST : EXCLUDE_VARIANTLIST,
						buildVariant.key());
				configs.add(new ConfigSpec(config, cpuVariant, buildVariant));

				// When the stored preference names one of these configurations it replaces
				// Device-Debug as the one activated below.
				if (activeName.equals(config.getName())) {
					toActivate = config;
				}
			}
		}

		// Remove the generated QNX build system makefiles
		cleanQnxBuildSystem();

		ManagedBuildManager.getDescriptionForConfiguration(toActivate).setActive();

		for (ConfigSpec next : configs) {
			result.put(next.config.getName(), getDefaultEntryPoint(layout, next));
		}
		// Nothing is committed to the project until this call, so all configuration and
		// environment changes above are applied together.
		descMgr.setProjectDescription(project, description);

		return result;
	}

	private BBTAsset getDefaultEntryPoint(QNXProjectLayout layout, ConfigSpec next) {
		// Debug and profile builds use the "g" layout variant, release builds the empty-suffix
		// variant.
		QNXProjectLayout.BuildVariant build = layout
				.getBuildVariant(next.buildVariant != BuildVariant.RELEASE ? "g" : "");
		Iterator<IPath> variantFolders = layout.getVariantFolders(next.cpuVariant, build).iterator();
		// When the layout has no folder for this CPU and variant, null is returned and that null
		// is stored as the configuration's entry point.
		if (variantFolders.hasNext()) {
			String safeProjectName = getSafeProjectName();
			IPath base = variantFolders.next();
			if (next.buildVariant == BuildVariant.PROFILE) {
				// Profile output sits beside the debug folder: a first segment "a" and last
				// segment "b" become "a-p/b", and middle segments are dropped.
				base = new Path(base.segment(0) + "-p").append(base.lastSegment());
			}
			base = base.append(safeProjectName);
			// Only release builds using the Cascades launcher get a ".so" extension; other entry
			// points keep the bare safe project name.
			if (template.useCascadesLauncher() && next.buildVariant == BuildVariant.RELEASE) {
				base = base.addFileExtension("so");
			}
			return new BBTAsset(base.toString(), base.lastSegment(), BBTAsset.BBTAssetType.ENTRY_POINT);
		}
		return null;
	}

	/**
	 * Create project layout according to configuration wizard settings
	 * Sub classes may override and add or remove options
	 */
	protected QNXProjectLayout createMakefileProjectLayout() {
		// Both device and simulator CPUs get folders, with release "r" and debug "g" variants, and
		// output type comes from the artifact type.
		layout = new QNXProjectLayout().withoutQNXInternalMakefile().withoutOSLayer().withCPU(MBSUtil.DEVICE)
				.withCPU(MBSUtil.SIMULATOR)
				.withOutput(getOutputKind(getArtifactType()))
				.withVariant("r")
				.withVariant("g");
		return layout;
	}

	private void addEnvironment(IConfiguration config, String name, String value, String... more) {
		// Arguments are read as name/value pairs, for example CPULIST, k1, VARIANTLIST, k2 gives
		// two variables; an odd count throws IllegalArgumentException at the unpaired name.
		List<String> pairs = Lists.asList(name, value, more);
		ICConfigurationDescription cfgDesc = ManagedBuildManager.getDescriptionForConfiguration(config);
		IContributedEnvironment env = CCorePlugin.getDefault().getBuildEnvironmentManager().getContributedEnvironment();
		for (Iterator<String> iter = pairs.iterator(); iter.hasNext();) {
			String name1 = iter.next();
			if (!iter.hasNext()) {
				throw new IllegalArgumentException(new StringBuilder().append(
						"No value for environment variable ") //$NON-NLS-1$
						.append(name1).toString());
			}
			String value1 = iter.next();
			// Append mode with a comma delimiter adds the value to any existing value of the
			// variable in that configuration.
			env.addVariable(name1, value1, IEnvironmentVariable.ENVVAR_APPEND,
					",", cfgDesc);
		}
	}

	/**
	 * Implementations may override in order to add additional configurations
	 */
	protected IConfiguration createMakefileConfiguration(ManagedProject managed, ICProjectDescription desc, String name,
			Variant cpu, BuildVariant buildVariant) throws CoreException {

		// Create and add the configuration
		IConfiguration result = MBSUtil.createMakefileConfiguration(name, managed);
		// The new configuration is registered in the project description and linked back to its
		// description before CPU, environment and source entries are set on it.
		ICConfigurationDescription cfgDesc = desc.createConfiguration(ManagedBuildManager.CFG_DATA_PROVIDER_ID,
				result.getConfigurationData());
		((org.eclipse.cdt.managedbuilder.internal.core.Configuration) result).setConfigurationDescription(cfgDesc);

		MBSUtil.setCPU(result, cpu);

		// A null build variant adds no CPULIST or variant list variables.
		if (!buildVariant.isNull()) {
			addEnvironment(result, CPULIST, cpu.cpu().key(), buildVariant.isDebug() ? VARIANTLIST : EXCLUDE_VARIANTLIST,
					buildVariant.key());
		}

		// Add source entry
		List<ICSourceEntry> entries = Lists.newArrayList(result.getSourceEntries());
		for (Iterator<ICSourceEntry> iterator = entries.iterator(); iterator.hasNext();) {
			ICSourceEntry next = iterator.next();
			// drop the entries for the project root
			int segmentCount = next.getFullPath().segmentCount();
			// Entries with fewer than two path segments, that is the project root itself, are
			// removed, so only src is added back as the source entry.
			if (segmentCount < 2) {
				iterator.remove();
			}
		}
		// source path
		entries.add(new CSourceEntry(this.srcFolder.getProjectRelativePath(), null, 24));
		MBSUtil.setSourceEntries(result, entries);

		// build attributes for the Makefile driven project
		IBuilder builder = result.getEditableBuilder();
		// Both incremental and auto builds run the make target named after the configuration, for
		// example "Device-Release".
		builder.setBuildAttribute("org.eclipse.cdt.make.core.build.target.inc", name);
		builder.setBuildAttribute("org.eclipse.cdt.make.core.build.target.auto", name);
		builder.setBuildAttribute("org.eclipse.cdt.make.core.enableAutoBuild", "true");
		// enable parallel build on Makefile projects
		builder.setParallelBuildOn(true);

		return result;

	}

	protected ManagedProject initProject(ICProjectDescription projdesc) throws CoreException {

		// Uses the project field, which must be set before this is called.
		ManagedBuildInfo buildInfo = ManagedBuildManager.createBuildInfo(project);

		// Create the managed-project
		ManagedProject result = new ManagedProject(projdesc);
		buildInfo.setManagedProject(result);

		return result;
	}

	/**
	 * Whether an executable shall be created
	 */
	protected boolean isExecutable() {
		// Never true with the default MAKEFILE build style; a subclass returning MANAGED and
		// building an executable makes it true.
		if ((getBuildStyle() == BuildStyle.MANAGED) && (getArtifactType() == ArtifactType.EXECUTABLE)) {
			return true;
		}

		return false;
	}

	protected boolean isMakefile() {
		if (getBuildStyle() == BuildStyle.MAKEFILE) {
			return true;
		}
		return false;
	}

	protected Iterable<String> getTemplateManifestAttributeMany(String attribute) {
		return template.getAttributeMany(attribute);
	}

	private String getLibsKey() {
		// Templates can list different libraries depending on whether example code is generated.
		return isGenerateFiles() ? TEMPLATE_LIBS : TEMPLATE_LIBS_NOCODEGEN;
	}

	/**
	 * Get the libs attribute settings from the project template
	 */
	private Iterable<String> getLibs() {
		return getTemplateManifestAttributeMany(getLibsKey());
	}

	/**
	 * Get the include path settings from the project template
	 */
	protected Iterable<String> getIncludePath() {
		return getTemplateManifestAttributeMany(TEMPLATE_INC_PATH);
	}

	private Function<String, String> macroToCDTVariableTransformation() {
		return new Function<String, String>() {
			final Pattern variablePattern = Pattern.compile("\\$\\(([^)]+)\\)");

			@Override
			public String apply(String input) {
				// Each $(NAME) becomes ${NAME}, for example "$(A)/include" gives "${A}/include";
				// text without that pattern passes through unchanged.
				return variablePattern.matcher(input).replaceAll("\\${$1}");
			}
		};
	}

	/**
	 * Transform macro values (such as {@literal $(INSTALL_ROOT_nto_armv7)} to CDT's varible expressions
	 * (such as {@literal ${INSTALL_ROOT_nto_armv7}}).
	 */
	Iterable<String> substituteMacros(Iterable<String> paths) {
		return Iterables.transform(paths, macroToCDTVariableTransformation());
	}

	/**
	 * Create Workspace file object for the bar-descriptor.xml file
	 *
	 * @return null or the TemplateFile object for creating the file in a
	 *         workspace
	 */
	private TemplateFile<IFile> getBlackBerryAppXMLFile() {
		TemplateFile<IFile> result = null;

		// No descriptor is produced for a library under the default build style, since both checks
		// then fail and null is returned.
		if (isExecutable() || isGenerateCommonMK()) {

			// initialize the template variables
			Map<String, String> variables = Maps.newHashMap();
			// Template variables include both the raw and the Java-identifier form of the project
			// name, with a fixed version of 1.0.0.
			variables.put("project", getProject().getName());
			variables.put("safe_project", getSafeProjectName());
			variables.put("version", "1.0.0");

			// The always-false overwrite predicate keeps any existing bar-descriptor.xml.
			result = TemplateFile.createWorkspaceFile(getProject(), new Path(FILE_NAME), getBlackBerryXMLFileTemplate())
					.withVariables(variables).withOverwritePredicate(Predicates.<IFile> alwaysFalse());
		}

		return result;
	}

	private String getSafeProjectName() {
		// Requires the project field to be set; this identifier form of the name is used in
		// entry-point paths and descriptor asset paths.
		return StringUtil.toValidJavaIdentifier(getProject().getName());
	}

	public static OutputKind getOutputKind(ArtifactType artifactType) {
		// Any artifact type not listed, or a future one, maps to OutputKind.NULL.
		switch (artifactType) {
		case EXECUTABLE:
			return OutputKind.EXECUTABLE;
		case SHLIB:
			return OutputKind.SHARED_LIB;
		case ARCHIVE:
			return OutputKind.STATIC_LIB;
		}
		return OutputKind.NULL;
	}

	/**
	 * Set project template
	 */
	public void setTemplate(IProjectTemplate template) {
		this.template = template;
	}

	public Language getLanguage() {
		return Language.CPP;
	}

	/**
	 * Get the build style. Sub classes may override.
	 *
	 * @return BuildStyle
	 */
	public BuildStyle getBuildStyle() {
		return BuildStyle.MAKEFILE;
	}

	protected URL getBlackBerryXMLFileTemplate() {
		Bundle bundle = QMLProjectPlugin.getDefault().getBundle();
		return FileLocator.find(bundle, new Path("templates/project").append(FILE_NAME), null);
	}

	protected URL getApplicationIconFile() throws CoreException {
		// The template's icon takes precedence; otherwise the icon bundled in this plugin is
		// returned.
		URL url = template.getApplicationIconFile();
		if (url != null) {
			return url;
		}

		// supply a default one
		return Platform.getBundle("com.brarovia.tad.tools.qml.project").getResource(DEFAULT_TEMPLATE_ICON);
	}

	private void cleanQnxBuildSystem() {
		IProject project = getProject();
		// Only Makefiles under the layout's CPU and variant folders, plus the root common.mk, are
		// removed, and only when present.
		removeFile(project.getFile("common.mk"));

		Iterable<IPath> folders = layout.getCPUFolders();
		for (IPath folder : folders) {
			IFolder f = project.getFolder(folder);
			removeFile(f.getFile("Makefile"));
		}
		folders = layout.getVariantFolders();
		for (IPath folder : folders) {
			IFolder f = project.getFolder(folder);
			removeFile(f.getFile("Makefile"));
		}
	}

	private void removeFile(IFile file) {
		if (file.exists()) {
			try {
				file.delete(true, false, null);
			} catch (CoreException e) {
				String msg = String.format("Cannot remove %s from project. %s", file, e.getMessage());
				QMLProjectPlugin.error(msg, e);
			}
		}
	}
	/**
	 * Get Preference for active configuration
	 * @return String - active configuration
	 */
	public String getInitialActiveConfigurationName() {
		// Returns whatever is stored under newProject.activeConfig in the BBT core preferences,
		// which createMakefileProject compares to configuration names.
		return (String) bbtPreferences.get(BBTP_KEY_NEW_PROJECT_ACTIVE_CONFIG);
	}

}
