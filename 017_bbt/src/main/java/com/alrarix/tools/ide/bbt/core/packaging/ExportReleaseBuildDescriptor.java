package com.alrarix.tools.ide.bbt.core.packaging;

import com.google.common.base.Objects;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.alrarix.tools.bbt.core.model.BlackBerryTabletXML;
import com.alrarix.tools.bbt.core.packaging.BBTAsset;
import com.alrarix.tools.bbt.core.permissions.IPermissionSet;
import com.alrarix.tools.bbt.core.sdk.IBBTConfiguration;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.core.signing.BarSignerTool;
import com.alrarix.tools.ide.bbt.core.BBTNativeSDK;
import com.alrarix.tools.ide.bbt.internal.core.BBTCorePlugin;
import com.alrarix.tools.ide.bbt.internal.core.mbs.MBSUtil;
import com.alrarix.tools.ide.bbt.internal.core.packaging.BBTAssetPredicates;
import com.alrarix.tools.ide.core.resources.ResourceMetadataCatalogue;
import com.alrarix.tools.utils.ISettings;
import com.alrarix.tools.utils.StringUtil;
import com.alrarix.tools.utils.collect.Iterables2;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.List;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

/**
 * A model object that captures release build properties of a project suitable
 * for use by the Export Release Build operation. Some of these properties are
 * meant to persist between setting changes manually ({@link #save()}) and
 * between tool sessions ({@link #setSettingsFactory(ISettings.Factory)}).
 */
public class ExportReleaseBuildDescriptor {
    public static final String PROPERTY_PROJECT = "project";
    public static final String PROPERTY_AUTO_BUILD = "autoBuild";
    public static final String PROPERTY_CONTAINER_PATH = "containerPath";
    public static final String PROPERTY_BASE_NAME = "baseName";
    public static final String PROPERTY_SIGNING_ENABLED = "signingEnabled";
    public static final String PROPERTY_PACKAGE_CONTENTS = "packageContents";
    public static final String PROPERTY_PERMISSIONS = "permissions";
    public static final String PROPERTY_EXTRA_PACKAGING_OPTIONS = "extraPackagingOptions";
    public static final String PROPERTY_RELEASE_CONFIGURATION = "releaseConfiguration";
    
    /**
     * Per-project export settings kept in the resource metadata catalogue, separate from
     * bar-descriptor.xml. A null field means "use the derived default" and is left out of the
     * saved file.
     */
    private static class Metadata extends ResourceMetadataCatalogue.ResourceMetadata {
        private static class Catalogue extends ResourceMetadataCatalogue<Metadata> {
            Catalogue() {
                super("exportReleaseBuild");
            }
            
            @Override
            protected Metadata createMetadata(IResource resource) {
                return new Metadata((IProject) resource);
            }
            
            /**
             * Clears the shared instance under the same lock used by getCatalogue, so the next
             * lookup creates a fresh catalogue rather than returning a disposed one.
             */
            @Override
            public void dispose() {
                synchronized(Metadata.class) {
                    catalogue = null;
                }
                
                super.dispose();
            }
        }
        
        private static Catalogue catalogue;

        final IProject project;
        
        /**
         * Whether auto-building is desired before export if the project is
         * not already auto-building.
         */
        boolean autoBuild = true;
        
        /** The relative path to the container of the BAR file. */
        IPath containerPath; // relative to project
        
        /** The base name of the BAR file without any file extension. */
        String baseName;
        
        /** Whether to perform signing operations on export. */
        boolean signingEnabled = true;
        
        /** Any extra packaging options. */
        String extraPackagingOptions;
        
        private Metadata(IProject project) {
            super();
            
            this.project = project;
        }
        
        /**
         * Lazily creates the single catalogue. The lock makes concurrent first calls share one
         * instance.
         */
        static ResourceMetadataCatalogue<Metadata> getCatalogue() {
            synchronized(Metadata.class) {
                if (catalogue == null) {
                    catalogue = new Catalogue();
                }
            }
            
            return catalogue;
        }
        
        /** A global weak reference to the persistent settings to use. */
        private static Reference<ISettings.Factory<ISettings.Persistent>> settingsFactory;
        
        /**
         * Set the global settings factory to use for export release build
         * metadata.
         * 
         * @param factory the factory to set (held by a weak reference)
         */
        static void setSettingsFactory(ISettings.Factory<ISettings.Persistent> factory) {
            ExportReleaseBuildDescriptor.Metadata.settingsFactory =
                    (factory == null)
                        ? null
                        : new WeakReference<ISettings.Factory<ISettings.Persistent>>(factory);
        }
        
        /**
         * Returns null when no factory was set or it has been garbage collected; a dead reference
         * is dropped so later calls skip the lookup.
         */
        private ISettings.Factory<ISettings.Persistent> getSettingsFactory() {
            ISettings.Factory<ISettings.Persistent> result = null;
            
            if (settingsFactory != null) {
                result = settingsFactory.get();
                
                if (result == null) {
                    // Dead reference
                    settingsFactory = null;
                }
            }
            
            return result;
        }
        
        /**
         * Without a live settings factory nothing is read and the fields keep their defaults
         * (auto-build and signing on, other values null).
         */
        @Override
        protected void doLoad(File file) throws IOException {
            ISettings.Factory<ISettings.Persistent> factory = getSettingsFactory();
            
            if (factory != null) {
                ISettings.Persistent myProps = factory.create("export-release");
                FileReader in = new FileReader(file);
                
                try {
                    myProps.load(in);
                    load(myProps);
                } finally {
                    in.close();
                }
            }
        }
        
        /**
         * Keys missing from the file yield null for the path, base name and options, which the
         * getters turn into derived defaults.
         */
        private void load(ISettings props) {
            autoBuild = props.getBoolean("auto-build");
            
            String value = props.get("container-path");
            containerPath = (value == null) ? null : new Path(value);
            
            baseName = props.get("base-name");
            signingEnabled = props.getBoolean("signing-enabled");
            extraPackagingOptions = props.get("extra-packaging-options");
        }
        
        /**
         * Without a live settings factory nothing is written.
         */
        @Override
        public void doSave(File file) throws IOException {
            ISettings.Factory<ISettings.Persistent> factory = getSettingsFactory();
            
            if (factory != null) {
                ISettings.Persistent myProps = factory.create("export-release");
                
                store(myProps);
                
                // The metadata file may live in a folder that does not yet exist, so it is created
                // before the writer opens the file.
                File dir = file.getParentFile();
                
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                
                FileWriter out = new FileWriter(file);
                
                try {
                    myProps.save(out);
                } finally {
                    out.close();
                }
            }
        }
        
        /**
         * Null values are left out rather than written, so a later load sees them as absent and
         * falls back to the defaults.
         */
        private void store(ISettings props) {
            props.put("auto-build", autoBuild);
            
            if (containerPath != null) {
                props.put("container-path", containerPath.toPortableString());
            }
            
            if (baseName != null) {
                props.put("base-name", baseName);
            }
            
            props.put("signing-enabled", signingEnabled);
            
            if (extraPackagingOptions != null) {
                props.put("extra-packaging-options", extraPackagingOptions);
            }
        }
    }
    
    private final PropertyChangeSupport bean = new PropertyChangeSupport(this);
    
    private Metadata metadata;
    private ISettings.Factory<ISettings.Persistent> settingsFactory;
    
    private BlackBerryTabletXML bbtXML;
    
    private List<BBTAsset> packageContents = Lists.newArrayList();
    private IPermissionSet permissions;
    private IBlackBerryTabletSDKDescriptor sdk;
    
    private IBBTConfiguration releaseConfig;
    
    public ExportReleaseBuildDescriptor() {
        super();
    }
    
    /**
     * Switches the model to another project. All observable values are captured first so that
     * listeners are told of each change after the switch; PropertyChangeSupport drops an event
     * whose old and new values are equal and non-null, so only values that actually changed reach
     * listeners.
     */
    public void setProject(IProject project) {
        IProject old = getProject();
        boolean oldAutoBuild = isAutoBuild();
        IPath oldContainer = getContainerPath();
        String oldBaseName = getBaseName();
        boolean oldSigning = isSigningEnabled();
        String oldExtra = getExtraPackagingOptions();
        IBBTConfiguration oldReleaseConfig = getBBTReleaseConfig();
        
        // Look up the project's BlackBerry Native SDK and check that it is valid
        IBlackBerryTabletSDKDescriptor sdk = (this.sdk != null)
                ? this.sdk
                : (project == null)
                ? null
                : IBlackBerryTabletSDKDescriptor.IRegistry.INSTANCE.getSDK(
                        BBTNativeSDK.KIND, project);
        
        // With no project, or no valid SDK, the metadata is still looked up so the saved settings
        // stay editable, but the descriptor, permissions and package contents are cleared.
        if ((project == null) ||
                (sdk == null) ||
                (!sdk.getValidator().validate().isOK())) {
            metadata = (project == null)
                    ? null
                    : Metadata.getCatalogue().getMetadata(project);
            bbtXML = null;
            setPermissions(null);
            setPackageContents(Lists.newArrayList());
        } else if (!project.equals(old)) {
            metadata = Metadata.getCatalogue().getMetadata(project);
            reloadBlackBerryTabletXML();
            releaseConfig = getBBTReleaseConfig(bbtXML);
            setPackageContents(getPackageContents(bbtXML));
        }
        
        // Runs after the descriptor has been reloaded, because the release configuration is looked
        // up among the configurations of the freshly loaded descriptor; with no descriptor it
        // becomes null.
        releaseConfig = getBBTReleaseConfig(
                getBlackBerryTabletXML());
        
        bean.firePropertyChange(PROPERTY_AUTO_BUILD, oldAutoBuild, isAutoBuild());
        bean.firePropertyChange(PROPERTY_CONTAINER_PATH, oldContainer, getContainerPath());
        bean.firePropertyChange(PROPERTY_BASE_NAME, oldBaseName, getBaseName());
        bean.firePropertyChange(PROPERTY_SIGNING_ENABLED, oldSigning, isSigningEnabled());
        bean.firePropertyChange(PROPERTY_EXTRA_PACKAGING_OPTIONS, oldExtra, getExtraPackagingOptions());
        bean.firePropertyChange(PROPERTY_RELEASE_CONFIGURATION, oldReleaseConfig, getBBTReleaseConfig());
        // Fired last, so listeners of the project property see every dependent value already
        // updated.
        bean.firePropertyChange(PROPERTY_PROJECT, old, project);
    }
    
    /**
     * Retrieves the project on which release export is operating, or
     * {@code null} if none is set at present.
     * 
     * @return the project to export (may be {@code null})
     * 
     * @see #setProject(IProject)
     */
    public IProject getProject() {
        return (metadata == null)
                ? null
                : metadata.project;
    }
    
    /**
     * Set the SDK to use in the release build.
     * 
     * @param sdk An SDK to use (may be {@code null})
     */
    public void setSDK(IBlackBerryTabletSDKDescriptor sdk) {
        this.sdk = sdk;
    }
    
    /**
     * Query the SDK to use in the release build.
     * 
     * @return An SDK to use
     */
    public IBlackBerryTabletSDKDescriptor getSDK() {
        return (sdk != null)
                ? sdk
                : IBlackBerryTabletSDKDescriptor.IRegistry.INSTANCE.getSDK(
                        BBTNativeSDK.KIND, getProject());
    }
    
    /**
     * Sets a factory of persistent settings to carry saved properties about
     * an export release build. The settings are loaded from and written to
     * the project's export metadata.
     * 
     * @param factory
     *     a factory of {@link ISettings.Persistent} settings in which to save
     *     export destination and other metadata
     */
    public void setSettingsFactory(ISettings.Factory<ISettings.Persistent> factory) {
        // The field keeps a strong reference to the factory for as long as this descriptor lives,
        // since the metadata holds it only weakly.
        this.settingsFactory = factory;
        Metadata.setSettingsFactory(settingsFactory);
    }
    
    /**
     * Defines whether auto-build should be performed before export if the
     * project is not already auto-building. Setting this property has no
     * meaningful effect if the workspace has auto-building enabled.
     * 
     * @param autoBuild
     *     Whether to build before exporting the release build
     *     if the project does not already auto-build
     */
    public void setAutoBuild(boolean autoBuild) {
        // Ignored while no project is set.
        if (metadata != null) {
            boolean old = isAutoBuild();
            
            metadata.autoBuild = autoBuild;
            
            if (old != autoBuild) {
                bean.firePropertyChange(PROPERTY_AUTO_BUILD, old, isAutoBuild());
            }
        }
    }
    
    /**
     * Queries whether auto-build should be performed before export if the
     * project is not already auto-building.
     * 
     * @return Whether to build before exporting the release build
     *     if the project does not already auto-build
     * 
     * @see #isProjectAutoBuildEnabled()
     */
    public boolean isAutoBuild() {
        // When the workspace already auto-builds, an extra build is never requested, whatever was
        // stored. With no project the default is true.
        return isProjectAutoBuildEnabled()
                ? false
                : (metadata == null) ? true : metadata.autoBuild;
    }
    
    /**
     * Queries whether the workspace of the project to be exported is
     * performing auto-builds.
     * 
     * @return whether the project to export is auto-built
     */
    public boolean isProjectAutoBuildEnabled() {
        // False when no project is set.
        IProject project = getProject();
        
        if ((project == null) ||
                (!project.getWorkspace().isAutoBuilding())) {
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Set the path to the folder in which to export the artifacts of
     * the release build. This is a relative path to an existing folder
     * in the project. An empty path (denoting the project root) is legal.
     * 
     * @param pathString the path string of the folder that is the target
     *     of the export. A blank string denotes the project root.
     */
    public void setContainerPath(String pathString) {
        // A blank or null string maps to the empty path, meaning the project root.
        setContainerPath(
                (StringUtil.isBlank(
                        pathString))
                        ? Path.EMPTY
                        : new Path(pathString));
    }
    
    /**
     * Set the path to the folder in which to export the artifacts of
     * the release build. This is a relative path to an existing folder
     * in the project. An empty path (denoting the project root) is legal.
     * 
     * @param containerPath the path to the folder that is the target
     *     of the export. An empty path denotes the project root.
     */
    public void setContainerPath(IPath containerPath) {
        // Ignored while no project is set. The argument must not be null.
        if (metadata != null) {
            IPath old = getContainerPath();
            
            // A path equal to the folder derived from the release binary is stored as null, so the
            // container keeps following that folder if the release configuration later changes.
            metadata.containerPath = containerPath.equals(getReleaseConfigPath())
                    ? null
                    : containerPath;
        
            // Fired even when the value is unchanged; PropertyChangeSupport suppresses it when old
            // and new are equal.
            bean.firePropertyChange(PROPERTY_CONTAINER_PATH, old, containerPath);
        }
    }
    
    /**
     * Queries the path to the container for the BAR that results from the
     * currently configured package contents.
     * 
     * @return the path to the BAR container
     */
    public IPath getContainerPath() {
        // An explicit user path wins; otherwise the folder of the release binary is used.
        return (metadata == null)
                ? Path.EMPTY
                : (metadata.containerPath == null)
                ? getReleaseConfigPath()
                : metadata.containerPath;
    }
    
    /**
     * Queries the project-relative path of the folder in which the release
     * configuration of the wrapped project describes its output, or an empty
     * path if the output folder cannot be determined, or it is the project
     * root.
     * 
     * @return the project-relative path of the configuration's output folder,
     *     or an empty path if it cannot be determined or is the project root
     *     and therefore legal as the result of {@link #getContainerPath()}
     *     with no explicit value specified by the user
     */
    private IPath getReleaseConfigPath() {
        // Derives the default container from the entry point's output location. For example, with
        // the project at /ws/app and the binary at /ws/app/arm/o.le-v7/app, the result is
        // arm/o.le-v7. A binary directly in the project root, or outside the project, gives the
        // empty path.
        IPath result = Path.EMPTY;
        BBTAsset entryPoint = Iterables2.any(getPackageContents(),
                BBTAssetPredicates.isA(BBTAsset.BBTAssetType.ENTRY_POINT));
        
        if ((entryPoint != null) &&
                (getProject() != null)) {
            IPath progPath = entryPoint.getLocalOSPath(getBBTReleaseConfig());
            IPath resolvedBase = getProject().getLocation();
            
            if ((progPath != null) &&
                    (resolvedBase.isPrefixOf(progPath))) {
                progPath = progPath.makeRelativeTo(resolvedBase);
                
                // One segment means the binary sits in the project root, which the empty path
                // already denotes.
                if (progPath.segmentCount() > 1) {
                    // Exclude the filename
                    result = result.append(progPath.removeLastSegments(1));
                }
            }
        }
        
        return result;
    }
    
    /**
     * Query a resource handle to the {@linkplain #getContainerPath() configured
     * container} of the BAR artifact that may be produced by the export.
     * This is a convenience in cases where we need a container rather than
     * its path.
     * 
     * @return the handle to the configured package container
     * 
     * @see #getContainerPath()
     */
    public IContainer getContainer() {
        // The empty path stands for the project itself, which is returned instead of a folder
        // handle. A non-empty path yields a folder handle that may not exist yet.
        Object project = getContainerPath().isEmpty()
            ? getProject()
            : getProject().getFolder(getContainerPath());
        return (IContainer) project;
    }
    
    /**
     * Set the base name of the BAR file. This string should not contain
     * any file extension and will default to the project name unless it
     * is explicitly set otherwise.
     * 
     * @param baseName the BAR base name (defaults to the project name)
     */
    public void setBaseName(String baseName) {
        // Ignored while no project is set.
        if (metadata != null) {
            String old = getBaseName();
            
            // Store the name only if it's different from the project name.
            // We can always access the project name directly
            metadata.baseName = getProject().getName().equals(baseName)
                ? null
                : StringUtil.preferNull(baseName);
            
            // The event carries the raw argument, so listeners may see a blank string where the
            // getter now returns the project name.
            if (!Objects.equal(old, baseName)) {
                bean.firePropertyChange(PROPERTY_BASE_NAME, old, baseName);
            }
        }
    }
    
    /**
     * Queries the base name of the BAR file. This string will not contain
     * any file extension and will default to the project name unless it
     * is explicitly set otherwise.
     * 
     * @return the BAR base name (defaults to the project name)
     */
    public String getBaseName() {
        // Returns an empty string when no project is set, otherwise the stored name or the project
        // name.
        return (metadata == null)
                ? ""
                : (metadata.baseName == null)
                ? getProject().getName()
                : metadata.baseName;
    }
    
    /**
     * Set whether to perform signing operations on export.
     * 
     * @param signingEnabled
     *     whether to perform signing operations on export.
     */
    public void setSigningEnabled(boolean signingEnabled) {
        // Ignored while no project is set.
        if (metadata != null) {
            boolean old = isSigningEnabled();
            
            metadata.signingEnabled = signingEnabled;
            
            if (old != signingEnabled) {
                bean.firePropertyChange(PROPERTY_SIGNING_ENABLED, old, signingEnabled);
            }
        }
    }
    
    /**
     * Queries whether to perform signing operations on export.
     * The default is {@code true}.
     * 
     * @return {@code true} if signing should be performed
     */
    public boolean isSigningEnabled() {
        // Signing defaults to on, including when no project is set.
        return (metadata == null) ? true : metadata.signingEnabled;
    }
    
    /**
     * Update the package contents of the exported BAR artifact, to be
     * called from the {@link #reloadBlackBerryTabletXML()}
     * method and sent to listeners as a property change.
     * 
     * @param packageContents the package contents that will go in the BAR
     */
    private void setPackageContents(List<BBTAsset> packageContents) {
        // Listeners always receive this event, because the list is replaced by a new instance.
        List<BBTAsset> old = this.packageContents;
        
        this.packageContents = packageContents;
        bean.firePropertyChange(PROPERTY_PACKAGE_CONTENTS, old, packageContents);
    }
    
    /**
     * Queries the BlackBerry Tablet OS assets that will go in the BAR artifact
     * by default.
     * 
     * @return the package contents
     * 
     * @see #setPackageContents(List)
     */
    public List<BBTAsset> getPackageContents() {
        return packageContents;
    }
    
    /**
     * Query the package contents of the BAR for the specified project descriptor.
     * 
     * @param bbtXML the project's BlackBerry Tablet OS descriptor (may be {@code null})
     * @return the list of assets that will go in the BAR artifact
     */
    private List<BBTAsset> getPackageContents(BlackBerryTabletXML bbtXML) {
        // Returns an empty list when there is no release configuration, no descriptor, or no
        // matching child configuration in the descriptor. Assets are looked up by configuration
        // name.
        List<BBTAsset> result = Lists.newArrayList();
        IBBTConfiguration config = getBBTReleaseConfig();
        
        if ((config != null) && (bbtXML != null)) {
            IBBTConfiguration bbtConfig = bbtXML.getConfiguration().getChild(config.getName());
            if(bbtConfig != null) {
                Iterables.addAll(result, bbtConfig.getAssets(true));
            }
        }
        
        return result;
    }
    
    /**
     * Update the permissions required by the application.
     * 
     * @param permissions
     *     the permissions required by the application, to be sent 
     *     to listeners as a property change
     */
    private void setPermissions(IPermissionSet permissions) {
        // Null clears the permissions, as when the SDK is invalid.
        IPermissionSet old = this.permissions;
        
        this.permissions = permissions;
        
        bean.firePropertyChange(PROPERTY_PERMISSIONS, old, permissions);
    }
    
    /**
     * Query the permissions declared in the BAR descriptor.
     * 
     * @return the BAR's required permissions
     */
    public IPermissionSet getPermissions() {
        return permissions;
    }
    
    /**
     * Query the permissions declared in the BAR descriptor. These are
     * {@linkplain #setPermissions(IPermissionSet) set} in this model
     * when the descriptor is reloaded.
     * 
     * @param bbtXML the BAR descriptor (may be {@code null})
     * @return the permissions declared in the descriptor, or {@code null}
     */
    private IPermissionSet getPermissions(BlackBerryTabletXML bbtXML) {
        IPermissionSet result = null;
        
        if (bbtXML != null) {
            result = bbtXML.getPermissions();
        }
        
        return result;
    }
    
    /**
     * Set the extra packaging options.
     * 
     * @param extraPackagingOptions
     *     Extra options to pass to the packaging tool
     */
    public void setExtraPackagingOptions(String extraPackagingOptions) {
        // Ignored while no project is set. A blank value is stored as null.
        if (metadata != null) {
            String old = getExtraPackagingOptions();
            
            metadata.extraPackagingOptions = StringUtil.preferNull(
                    extraPackagingOptions);
            
            // Compares against the raw argument, so switching from null to an empty string still
            // fires an event here.
            if (!Objects.equal(old, extraPackagingOptions)) {
                bean.firePropertyChange(
                        PROPERTY_EXTRA_PACKAGING_OPTIONS, old, extraPackagingOptions);
            }
        }
    }
    
    /**
     * Queries extra packaging options.
     * The default is an empty string.
     * 
     * @return Extra options to pass to the packaging tool,
     *        or an empty string if none
     */
    public String getExtraPackagingOptions() {
        // Never returns null; an absent value reads as an empty string.
        return (metadata == null)
                ? ""
                : StringUtil.safeBlank(metadata.extraPackagingOptions);
    }
    
    /**
     * Picks the last non-debug managed configuration, unless one whose name ends in "-release" (in
     * any case) is met first, which is taken at once. For example, from Device-Debug,
     * Simulator-Profile and Device-Release, Device-Release is chosen; without it,
     * Simulator-Profile.
     */
    private ICConfigurationDescription getReleaseConfig(IProject project) {
        ICConfigurationDescription result = null;
        ICProjectDescription projDesc = CoreModel.getDefault().getProjectDescription(project);
        
        if (projDesc != null) {
            // Use a non-debug config, preferring one whose name matches the pattern *-release
            for (ICConfigurationDescription next : projDesc.getConfigurations()) {
                IConfiguration mgd = ManagedBuildManager.getConfigurationForDescription(next);
                
                if (mgd != null) {
                    if (!MBSUtil.isDebug(mgd)) {
                        result = next;
                        
                        if (result.getName().toLowerCase().endsWith("-release")) {
                            break;
                        }
                    }
                }
            }
            
            // Only projects without build configuration support fall back to the active
            // configuration; a project that supports them but has no non-debug one gets null.
            if ((result == null) &&
                    !MBSUtil.supportsBuildConfigurations(project)) {
                // Fall back to the active configuration
                result = projDesc.getActiveConfiguration();
            }
        }
        
        return result;
    }
    
    /**
     * Maps the CDT release configuration to the descriptor's child configuration of the same name;
     * null when there is no descriptor, no release configuration, or no such child.
     */
    private IBBTConfiguration getBBTReleaseConfig(BlackBerryTabletXML bbtXML) {
        if(bbtXML == null) {
            return null;
        }
        ICConfigurationDescription result = getReleaseConfig(bbtXML.getProject());
        return (result != null)
                ? bbtXML.getConfiguration().getChild(result.getName())
                : null;
    }
    
    /**
     * Obtains the configuration description of the project that will be
     * used for the export and will be built in the release configuration.
     * 
     * @return the release configuration of the project
     */
    public ICConfigurationDescription getReleaseConfig() {
        // Resolved back by name from the descriptor configuration, so it is null whenever
        // getBBTReleaseConfig is null.
        ICConfigurationDescription result = null;
        ICProjectDescription projDesc = CoreModel.getDefault().getProjectDescription(getProject());
        
        if (projDesc != null) {
            if(getBBTReleaseConfig() != null) {
                result = projDesc.getConfigurationByName(getBBTReleaseConfig().getName());
            }
        }
        
        return result;
    }
    
    /**
     * Queries the project's BlackBerry Tablet OS configuration that corresponds to
     * and contains packaging configuration of the release build, if one can be
     * found (it might not be).
     * 
     * @return the corresponding release build configuration of the project,
     *    or {@code null} if there is no corresponding configuration
     *    
     * @see #getReleaseConfig()
     */
    public IBBTConfiguration getBBTReleaseConfig() {
        return releaseConfig;
    }
    
    /**
     * Replacing the configuration reloads the descriptor so that package contents and permissions
     * follow it. No event is fired for this property here.
     */
    public void setBBTReleaseConfig(IBBTConfiguration config) {
        releaseConfig = config;
        
        if(getProject() != null) {
            reloadBlackBerryTabletXML();
        }
    }
    
    /**
     * Queries the BAR descriptor that configures the project on which the
     * export operation is operating, if any.
     * 
     * @return the BAR descriptor (may be {@code null})
     */
    public BlackBerryTabletXML getBlackBerryTabletXML() {
        return bbtXML;
    }
    
    /**
     * Reloads the project's <tt>bar-descriptor.xml</tt> file,
     * replacing the {@linkplain #getBlackBerryTabletXML() in-memory XML model}.
     * This might be called when the underlying file is modified.
     * 
     * @return the reloaded BAR descriptor
     */
    public BlackBerryTabletXML reloadBlackBerryTabletXML() {
        // Contents and permissions are recomputed right after the descriptor so that all three
        // stay consistent, and each change is announced to listeners.
        bbtXML = getBBTXML(getProject());
        setPackageContents(getPackageContents(bbtXML));
        setPermissions(getPermissions(bbtXML));
        
        return bbtXML;
    }

    /**
     * Obtains the BAR descriptor of the specified {@code project}.
     * 
     * @param project a project to get the BAR descriptor for
     * @return the BAR descriptor
     */
    private BlackBerryTabletXML getBBTXML(IProject project) {
        BlackBerryTabletXML result = null;
        // Returns null when no SDK can be found for the project.
        IBlackBerryTabletSDKDescriptor sdk = getSDK();
        
        if (sdk != null) {
            result = sdk.getBlackBerryTabletXML(project);
        }
        
        return result;
    }
    
    /**
     * Gets the asset that is the application's primary executable binary.
     * 
     * @return the entry point asset, or {@code null} if none is
     *     currently specified
     */
    public BBTAsset getBinary() {
        return Iterables2.any(getPackageContents(),
                BBTAssetPredicates.isA(BBTAsset.BBTAssetType.ENTRY_POINT));
    }
    
    /**
     * Validate that the binary executable specified in the project's
     * package contents has been built and exists.
     * 
     * @return a status (INFO) indicating that the binary will be
     *    built if the BAR export proceeds, or whether no entry point
     *    asset is specified (error)
     */
    public IStatus validateBinary() {
        // An error when no entry point is specified; only informational when the binary is not on
        // disk, since export builds it first.
        IStatus result = Status.OK_STATUS;
        BBTAsset binary = getBinary();
        
        if (binary == null) {
            result = BBTCorePlugin.status(Status.ERROR,
                "No entry point specified in packaging properties.",
                null);
        } else {
            IPath path = binary.getLocalOSPath(getBBTReleaseConfig());
            File file = (path == null)
                    ? null
                    : path.toFile();
            
            if ((file == null)
                    || !file.exists()) {
                result = BBTCorePlugin.status(Status.INFO,
                        "Release binary will be built prior to export.",
                        null);
            }
        }
        
        return result;
    }
    
    public void save() throws CoreException {
        save(true);
    }
    
    /**
     * Save the export release build descriptor to its external (non-BAR-descriptor)
     * configuration file.
     * 
     * @param saveBBTXML
     *        if <code>true</code>, also save the descriptor to the project's
     *        <tt>bar-descriptor.xml</tt> file. Otherwise, do not save the descriptor
     *        (only the 'shadow' descriptor containing only BAR export properties is saved)
     * @throws CoreException if anything fails
     */
    public void save(boolean saveBBTXML) throws CoreException {
        // The export settings are saved even when writing the descriptor then fails.
        if (metadata != null) {
            metadata.save();
        }
        
        if (saveBBTXML) {
            // Saving the descriptor requires a project with a loaded bar-descriptor.xml.
            if (bbtXML == null) {
                throw new CoreException(BBTCorePlugin.status(Status.ERROR,
                        NLS.bind("No {0} file found in project {1}",
                                "bar-descriptor.xml",
                                getProject().getName()),
                        null));
            }
            
            // Without a matching release configuration the assets are written to the descriptor's
            // top-level configuration.
            IBBTConfiguration config = getBBTReleaseConfig();
            
            if (config == null) {
                config = bbtXML.getConfiguration();
            }
            
            if (config != null) {
                // Computes a diff so that only assets that differ are removed or added, leaving
                // matching entries in place. Matching uses BBTAsset equality. For example, with
                // stored {a, b} and contents {b, c}, a is removed and c added.
                List<BBTAsset> assetsToRemove = Lists.newArrayList(config.getAssets(true));
                assetsToRemove.removeAll(getPackageContents());
                
                List<BBTAsset> assetsToAdd = Lists.newArrayList(getPackageContents());
                
                for (BBTAsset next : config.getAssets(true)) {
                    assetsToAdd.remove(next);
                }
                
                config.removeAssets(assetsToRemove);
                config.addAssets(assetsToAdd);
            }
            
            bbtXML.save();
        }
    }
    
    /**
     * Validates that the project to export is configured with an SDK that is
     * valid and, if signing is enabled, configured for signing.
     * It also checks that the project supports build configurations and
     * that the release binary exists.
     * 
     * @return a status describing whether the export release build descriptor
     *    validates a project to be exported
     * 
     * @see BarSignerTool#validateBarSigning()
     */
    public IStatus validate() {
        // Checks escalate in order: SDK, signing, build configurations, binary. Each later check
        // runs only while the result is still below the severity that would hide it.
        IStatus result = Status.OK_STATUS;
        IBlackBerryTabletSDKDescriptor sdk = getSDK();
        
        if (sdk == null) {
            result = BBTCorePlugin.status(Status.ERROR,
                    "The project has no SDK configured or the SDK is missing.",
                    null);
        } else {
            result = sdk.getValidator().validate();
        }
        
        // Signing is checked only when the SDK gave no error, and its result replaces the SDK
        // status, so an SDK warning can be replaced by an OK signing result.
        if ((result.getSeverity() < Status.ERROR)
                && isSigningEnabled()) {
            BarSignerTool signer = null;
            
            if (sdk != null) {
                signer = sdk.getBarSigner();
            }
            
            if (signer == null) {
                result = BBTCorePlugin.status(Status.ERROR,
                        "The project has no SDK configured or the SDK is missing the BAR signer tool.",
                        null);
            } else {
                result = signer.validateBarSigning();
            }
        }
        
        // The build configuration warning is skipped when an earlier warning or error is already
        // reported.
        if (result.getSeverity() < Status.WARNING) {
            if (!MBSUtil.supportsBuildConfigurations(getProject())) {
                result = BBTCorePlugin.status(Status.WARNING,
                    "This type of project does not support build configurations."
                    + " The BAR package may contain artifacts that are unsuitable for release.",
                    null);
            }
        }
        
        if (result.getSeverity() < Status.WARNING) {
            IStatus binStatus = validateBinary();
            
            // The binary status is adopted only when it is more severe, so an INFO about building
            // before export does not hide nothing, and an error for a missing entry point always
            // wins.
            if (binStatus.getSeverity() > result.getSeverity()) {
                result = binStatus;
            }
        }
        
        return result;
    }
    
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        bean.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String propertyName,
            PropertyChangeListener listener) {
        bean.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        bean.removePropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(String propertyName,
            PropertyChangeListener listener) {
        bean.removePropertyChangeListener(propertyName, listener);
    }
}
