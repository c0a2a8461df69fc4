/*
 * Stands in for the part of CDT core that the served jar (io.joern:eclipse-cdt-core) lacks: the
 * bundle activator of org.eclipse.cdt.core, whose members the jar's own classes and the project
 * call. It hands each call on to the jar's managers (project descriptions, C model, index,
 * environment, build variables, content types, binary parsers) and starts and stops those that
 * need it. The IDE install puts this class into the wrapped CDT bundle in place of the jar's
 * trimmed copy.
 */
package org.eclipse.cdt.core;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.cdt.core.build.ICBuildConfigurationManager;
import org.eclipse.cdt.core.cdtvariables.ICdtVariableManager;
import org.eclipse.cdt.core.cdtvariables.IUserVarSupplier;
import org.eclipse.cdt.core.dom.ast.tag.ITagService;
import org.eclipse.cdt.core.envvar.IEnvironmentVariableManager;
import org.eclipse.cdt.core.index.IIndexManager;
import org.eclipse.cdt.core.language.settings.providers.ScannerDiscoveryLegacySupport;
import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.parser.IScannerInfoProvider;
import org.eclipse.cdt.core.resources.IConsole;
import org.eclipse.cdt.core.resources.IPathEntryVariableManager;
import org.eclipse.cdt.core.settings.model.ICConfigExtensionReference;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.cdt.internal.core.CConfigBasedDescriptorManager;
import org.eclipse.cdt.internal.core.CContentTypes;
import org.eclipse.cdt.internal.core.CDTLogWriter;
import org.eclipse.cdt.internal.core.CdtVarPathEntryVariableManager;
import org.eclipse.cdt.internal.core.PositionTrackerManager;
import org.eclipse.cdt.internal.core.SystemBuildConsole;
import org.eclipse.cdt.internal.core.build.CBuildConfigurationManager;
import org.eclipse.cdt.internal.core.cdtvariables.CdtVariableManager;
import org.eclipse.cdt.internal.core.cdtvariables.UserVarSupplier;
import org.eclipse.cdt.internal.core.dom.ast.tag.TagService;
import org.eclipse.cdt.internal.core.envvar.EnvironmentVariableManager;
import org.eclipse.cdt.internal.core.language.settings.providers.LanguageSettingsScannerInfoProvider;
import org.eclipse.cdt.internal.core.pdom.PDOMManager;
import org.eclipse.cdt.internal.core.settings.model.CProjectDescriptionManager;
import org.eclipse.cdt.internal.core.settings.model.ScannerInfoProviderProxy;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class CCorePlugin extends Plugin {
	private static final String PLUGIN_ID = "org.eclipse.cdt.core";
	private static final String BINARY_PARSER_ID = PLUGIN_ID + ".BinaryParser";
	private static final String DEFAULT_BINARY_PARSER_ID = PLUGIN_ID + ".ELF";
	private static final ResourceBundle RESOURCES = ResourceBundle
			.getBundle("org.eclipse.cdt.internal.core.CCorePluginResources");

	private static CCorePlugin fgCPlugin;
	private static ITagService tagService;

	public CDTLogWriter cdtLog;
	private PDOMManager pdomManager;
	private CdtVarPathEntryVariableManager pathEntryVariableManager;
	private CBuildConfigurationManager buildConfigurationManager;
	private final Map<IProject, IScannerInfoProvider> scannerInfoProviders = new HashMap<>();

	public CCorePlugin() {
	}

	public static CCorePlugin getDefault() {
		return fgCPlugin;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		fgCPlugin = this;
		cdtLog = new CDTLogWriter(getStateLocation().append(".log").toFile());
		pathEntryVariableManager = new CdtVarPathEntryVariableManager();
		pathEntryVariableManager.startup();
		// the description manager's listeners, then its job that reads the providers and saves the settings
		CProjectDescriptionManager.getInstance().startup().schedule();
		CoreModel.getDefault().startup();
		// the index manager is made, not started: the callers query and shut it down, none indexes
		pdomManager = new PDOMManager();
		// the service that the jar's build-configuration adapters and getService callers look up
		buildConfigurationManager = new CBuildConfigurationManager();
		context.registerService(ICBuildConfigurationManager.class, buildConfigurationManager, null);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		try {
			buildConfigurationManager.dispose();
			pdomManager.shutdown();
			CoreModel.getDefault().shutdown();
			CProjectDescriptionManager.getInstance().shutdown();
			pathEntryVariableManager.shutdown();
			cdtLog.shutdown();
		} finally {
			fgCPlugin = null;
			super.stop(context);
		}
	}

	/**
	 * Always null in this stub; CDT's plug-in reports the version of its installed feature.
	 */
	public static Version getCDTFeatureVersion() {
		return null;
	}

	/**
	 * A missing key gives the key itself in this stub; CDT's plug-in returns it between
	 * exclamation marks.
	 */
	public static String getResourceString(String key) {
		try {
			return RESOURCES.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	public static String getFormattedString(String key, String arg) {
		return MessageFormat.format(getResourceString(key), arg);
	}

	public static String getFormattedString(String key, String[] args) {
		return MessageFormat.format(getResourceString(key), (Object[]) args);
	}

	public static IStatus createStatus(String msg) {
		return createStatus(msg, null);
	}

	public static IStatus createStatus(String msg, Throwable e) {
		return new Status(IStatus.ERROR, PLUGIN_ID, msg, e);
	}

	public static void log(String msg) {
		log(createStatus(msg));
	}

	public static void log(int severity, String msg) {
		log(new Status(severity, PLUGIN_ID, msg));
	}

	public static void logStackTrace(int severity, String msg) {
		log(new Status(severity, PLUGIN_ID, msg, new Exception()));
	}

	public static void log(String msg, Throwable e) {
		if (e instanceof CModelException && ((CModelException) e).getException() != null) {
			e = ((CModelException) e).getException();
		}
		log(createStatus(msg, e));
	}

	public static void log(Throwable e) {
		if (e instanceof CoreException && ((CoreException) e).getStatus().getException() != null) {
			log(((CoreException) e).getStatus());
		} else {
			log(e.getMessage() == null ? "Error" : "Error: " + e.getMessage(), e);
		}
	}

	/** Writes to the platform log while the plug-in runs, else to standard error. */
	public static void log(IStatus status) {
		CCorePlugin plugin = fgCPlugin;
		if (plugin != null) {
			plugin.getLog().log(status);
		} else {
			System.err.println(status);
		}
	}

	/** The CDT core options: the defaults overlaid with the workspace's values. */
	public static HashMap<String, String> getOptions() {
		HashMap<String, String> options = new HashMap<>();
		for (Preferences node : new Preferences[] { DefaultScope.INSTANCE.getNode(PLUGIN_ID),
				InstanceScope.INSTANCE.getNode(PLUGIN_ID) }) {
			try {
				for (String key : node.keys()) {
					options.put(key, node.get(key, null));
				}
			} catch (BackingStoreException e) {
				log(e);
			}
		}
		return options;
	}

	public static String getOption(String name) {
		return Platform.getPreferencesService().getString(PLUGIN_ID, name, null, null);
	}

	public boolean useStructuralParseMode() {
		return Platform.getPreferencesService().getBoolean(PLUGIN_ID, "useStructualParseMode", false, null);
	}

	public static boolean showSourceRootsAtTopOfProject() {
		return Platform.getPreferencesService().getBoolean(PLUGIN_ID,
				CCorePreferenceConstants.SHOW_SOURCE_ROOTS_AT_TOP_LEVEL_OF_PROJECT, true, null);
	}

	public static <T> T getService(Class<T> service) {
		BundleContext context = fgCPlugin.getBundle().getBundleContext();
		ServiceReference<T> reference = context.getServiceReference(service);
		return reference == null ? null : context.getService(reference);
	}

	public CoreModel getCoreModel() {
		return CoreModel.getDefault();
	}

	public static IIndexManager getIndexManager() {
		CCorePlugin plugin = fgCPlugin;
		return plugin == null ? null : plugin.pdomManager;
	}

	public IEnvironmentVariableManager getBuildEnvironmentManager() {
		return EnvironmentVariableManager.getDefault();
	}

	public ICdtVariableManager getCdtVariableManager() {
		return CdtVariableManager.getDefault();
	}

	public static IUserVarSupplier getUserVarSupplier() {
		return UserVarSupplier.getInstance();
	}

	public IPathEntryVariableManager getPathEntryVariableManager() {
		return pathEntryVariableManager;
	}

	public static IPositionTrackerManager getPositionTrackerManager() {
		return PositionTrackerManager.getInstance();
	}

	public static synchronized ITagService getTagService() {
		if (tagService == null) {
			tagService = new TagService();
		}
		return tagService;
	}

	public static IContentType getContentType(IProject project, String filename) {
		return CContentTypes.getContentType(project, filename);
	}

	public IConsole getConsole() {
		return new SystemBuildConsole();
	}

	public ICProjectDescriptionManager getProjectDescriptionManager() {
		return CProjectDescriptionManager.getInstance();
	}

	public ICProjectDescription getProjectDescription(IProject project) {
		return CProjectDescriptionManager.getInstance().getProjectDescription(project);
	}

	public ICProjectDescription getProjectDescription(IProject project, boolean write) {
		return CProjectDescriptionManager.getInstance().getProjectDescription(project, write);
	}

	public void setProjectDescription(IProject project, ICProjectDescription des) throws CoreException {
		CProjectDescriptionManager.getInstance().setProjectDescription(project, des);
	}

	public void setProjectDescription(IProject project, ICProjectDescription des, boolean force,
			IProgressMonitor monitor) throws CoreException {
		CProjectDescriptionManager.getInstance().setProjectDescription(project, des, force, monitor);
	}

	public boolean isNewStyleProject(IProject project) {
		return CProjectDescriptionManager.getInstance().isNewStyleProject(project);
	}

	public boolean isNewStyleProject(ICProjectDescription des) {
		return CProjectDescriptionManager.getInstance().isNewStyleProject(des);
	}

	public ICDescriptorManager getCDescriptorManager() {
		return CConfigBasedDescriptorManager.getInstance();
	}

	public ICDescriptor getCProjectDescription(IProject project, boolean create) throws CoreException {
		return getCDescriptorManager().getDescriptor(project, create);
	}

	/**
	 * Creates the project from the description when it does not exist, opens it and gives it the C
	 * nature; the caller adds the C/C++ project description.
	 */
	public IProject createCDTProject(IProjectDescription description, IProject projectHandle,
			IProgressMonitor monitor) throws CoreException {
		SubMonitor progress = SubMonitor.convert(monitor, 3);
		if (!projectHandle.exists()) {
			projectHandle.create(description, progress.split(1));
		}
		if (!projectHandle.isOpen()) {
			projectHandle.open(progress.setWorkRemaining(2).split(1));
		}
		CProjectNature.addCNature(projectHandle, progress.setWorkRemaining(1).split(1));
		return projectHandle;
	}

	/** As createCDTProject, then records the project's owner. */
	public IProject createCProject(IProjectDescription description, IProject projectHandle,
			IProgressMonitor monitor, String projectID) throws CoreException {
		createCDTProject(description, projectHandle, monitor);
		getCDescriptorManager().configure(projectHandle, projectID);
		return projectHandle;
	}

	public void convertProjectFromCtoCC(IProject projectHandle, IProgressMonitor monitor) throws CoreException {
		if (!projectHandle.hasNature(CCProjectNature.CC_NATURE_ID)) {
			CCProjectNature.addCCNature(projectHandle, monitor);
		}
	}

	/** The project's scanner info provider, kept until its kind may change. */
	public IScannerInfoProvider getScannerInfoProvider(IProject project) {
		synchronized (scannerInfoProviders) {
			return scannerInfoProviders.computeIfAbsent(project,
					p -> ScannerDiscoveryLegacySupport.isLanguageSettingsProvidersFunctionalityEnabled(p)
							? new LanguageSettingsScannerInfoProvider()
							: new ScannerInfoProviderProxy(p));
		}
	}

	public void resetCachedScannerInfoProvider(IProject project) {
		synchronized (scannerInfoProviders) {
			scannerInfoProviders.remove(project);
		}
	}

	/** A new parser of the BinaryParser extension with that id, or null when none has it. */
	public IBinaryParser getBinaryParser(String id) throws CoreException {
		IExtension extension = Platform.getExtensionRegistry().getExtension(BINARY_PARSER_ID, id);
		if (extension != null) {
			for (IConfigurationElement element : extension.getConfigurationElements()) {
				for (IConfigurationElement run : element.getChildren("run")) {
					return (IBinaryParser) run.createExecutableExtension("class");
				}
			}
		}
		return null;
	}

	public IBinaryParser getDefaultBinaryParser() throws CoreException {
		return getBinaryParser(DEFAULT_BINARY_PARSER_ID);
	}

	/** The binary parsers chosen in the project's default setting configuration. */
	public ICConfigExtensionReference[] getDefaultBinaryParserExtensions(IProject project) throws CoreException {
		ICProjectDescription des = getProjectDescription(project, false);
		ICConfigurationDescription cfg = des == null ? null : des.getDefaultSettingConfiguration();
		return cfg == null ? new ICConfigExtensionReference[0] : cfg.get(BINARY_PARSER_ID);
	}
}
