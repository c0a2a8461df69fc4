/*
 * Creates and configures a new CDT project from a chosen project template, language and build
 * style, and runs as an IWorkspaceRunnable whose run method delegates to createProject. The user's
 * choices live in a Bean, so property change listeners see each update. Language, build style and
 * template are seeded from an ISettings store and written back to it. createProject creates and
 * opens the project, then builds either managed or makefile configurations named in CONFIG_NAMES.
 * It then adds natures, writes and fills bar-descriptor.xml for executable templates, and expands
 * the template's files. The project field, set during creation, is read by most helpers, so they
 * must run after it is assigned.
 */
package com.alrarix.tools.ide.bbt.internal.core.mbs;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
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
import com.alrarix.tools.ide.bbt.internal.core.BBTCorePlugin;
import com.alrarix.tools.ide.bbt.internal.core.BBTCorePreferences;
import com.alrarix.tools.ide.bbt.internal.core.model.AppDescriptorModel;
import com.alrarix.tools.ide.bbt.internal.core.model.IDEPathResolver;
import com.alrarix.tools.ide.bbt.internal.core.model.RequiredLibrariesDependencyAnalyzer;
import com.alrarix.tools.ide.bbt.internal.core.packaging.BBTAssetPredicates;
import com.alrarix.tools.ide.core.QNXIdePlugin;
import com.alrarix.tools.ide.core.QnxConfig;
import com.alrarix.tools.ide.qde.managedbuilder.internal.core.templates.BuildOptionTypeKind;
import com.alrarix.tools.ide.qde.managedbuilder.internal.core.templates.IMakefileContentProvider;
import com.alrarix.tools.ide.qde.managedbuilder.internal.core.templates.IQNXProjectContext;
import com.alrarix.tools.ide.qde.managedbuilder.internal.core.templates.OutputKind;
import com.alrarix.tools.ide.qde.managedbuilder.internal.core.templates.QNXProjectLayout;
import com.alrarix.tools.ide.qde.managedbuilder.internal.core.templates.TemplateFile;
import com.alrarix.tools.ide.utils.target.TargetCPU;
import com.alrarix.tools.utils.Bean;
import com.alrarix.tools.utils.ISettings;
import com.alrarix.tools.utils.PathUtil;
import com.alrarix.tools.utils.StringUtil;
import com.alrarix.tools.utils.collect.Iterables2;
import com.alrarix.tools.utils.collect.LineWrappingJoiner;

import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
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
import org.eclipse.cdt.core.settings.model.ICSettingEntry;
import org.eclipse.cdt.core.settings.model.ICSourceEntry;
import org.eclipse.cdt.core.settings.model.util.CDataUtil;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Also serves as the wizard's model: getters read the Bean, setters fire property change events,
 * and revert undoes a failed or cancelled creation.
 */
public class NewProjectDescriptor implements IWorkspaceRunnable {

    /**
     * Property names double as Bean keys and as the names carried by property change events, so
     * listeners registered by name must use these constants.
     */
    public static final String PROPERTY_BUILD_STYLE = "buildStyle";
    public static final String PROPERTY_LANGUAGE = "language";
    public static final String PROPERTY_TEMPLATE = "template";
    public static final String PROPERTY_LOCATION = "location";
    public static final String PROPERTY_PROJECT_NAME = "projectName";
    public static final String PROPERTY_INITIAL_ACTIVE_CONFIGURATION_NAME = "initialActiveConfigurationName";
    public static final String PROPERTY_CREATE_ASSETS_FOLDER = "createAssetsFolder";
    public static final String PROPERTY_CREATE_PUBLIC_INCLUDE_FOLDER = "createPublicIncludeFolder";
    public static final String PROPERTY_TARGET_SDK = "targetSDK";
    public static final String PROPERTY_IGNORE_READMES = "ignoreReadmes";

    /**
     * Name of the configuration that createBlackBerryStructure creates first and makes active, and
     * the builder's incremental and auto build target for BlackBerry makefile configurations; it
     * matches the DEVICE/DEBUG entry of CONFIG_NAMES.
     */
    private static final String CFGNAME_DEFAULT = "Device-Debug";

    /**
     * ImmutableMap keeps insertion order, so every loop over this table visits the DEVICE names
     * before the SIMULATOR ones, in the order written here. That order decides which configuration
     * is matched first as the active one. SIMULATOR has no RELEASE entry, so the table holds seven
     * names in all: four device and three simulator.
     */
    private static final Map<TargetCPU.Variant, Map<BuildVariant, String>> CONFIG_NAMES = ImmutableMap.of(
            MBSUtil.DEVICE, ImmutableMap.of(
                    BuildVariant.DEBUG, "Device-Debug",
                    BuildVariant.RELEASE, "Device-Release",
                    BuildVariant.PROFILE, "Device-Profile",
                    BuildVariant.COVERAGE, "Device-Coverage"),
            MBSUtil.SIMULATOR, ImmutableMap.of(
                    BuildVariant.DEBUG, "Simulator-Debug",
                    BuildVariant.PROFILE, "Simulator-Profile",
                    BuildVariant.COVERAGE, "Simulator-Coverage"));

    /**
     * Environment variable names added to makefile configurations. Values are appended with a
     * comma separator, so repeated additions to one name accumulate rather than replace.
     */
    private static final String EXCLUDE_VARIANTLIST = "EXCLUDE_VARIANTLIST";

    private static final String VARIANTLIST = "VARIANTLIST";

    private static final String CPULIST = "CPULIST";

    /**
     * Joins makefile values with spaces and wraps long lines with a trailing backslash and
     * newline, which is the makefile line continuation. It indents continued lines with tabs and
     * writes null elements as empty text.
     */
    private final LineWrappingJoiner joiner = LineWrappingJoiner.on(" ").separateLinesWith(
            new StringBuilder(" \\").append(StringUtil.NEWLINE).toString()).tabIndentLines(true).balanceParentheses(true).useForNull("");

    private final ISettings settings;

    private final IWorkspace ws;

    /**
     * Fetched once at construction and used to create and store project descriptions for both
     * build styles.
     */
    private final ICProjectDescriptionManager descMgr = CoreModel.getDefault().getProjectDescriptionManager();

    private final Bean bean;

    /**
     * Assigned by createProject before the build-style helpers run, because createPublicFolder,
     * initProject, getProject and the asset code read it. revert clears it.
     */
    private IProject project;

    /**
     * Starts as true so that a revert before createProject deletes nothing. createProject replaces
     * it with whether the storage directory existed beforehand, so pre-existing user folders are
     * never deleted by revert.
     */
    private boolean doNotDelete = true;

    /**
     * Filled in by createProject with whichever descriptor file exists after creation, or left
     * null for templates that produce no descriptor.
     */
    private IFile barDescriptor;

    /**
     * The created file matching the template's open-file key, or null when the template created no
     * such file.
     */
    private IFile fileToOpen;

    /**
     * When false, createProject skips creating the project resource and expects the caller to have
     * created it; it still opens and configures it.
     */
    private boolean projectInitializationEnabled;

    private boolean isBlackBerryProject;

    // -- Public Creation --------------------------------------------------------------------------

    public NewProjectDescriptor( final IWorkspace ws, final ISettings settings ) {
        this.ws = ws;
        this.settings = settings;
        this.projectInitializationEnabled = true;
        this.isBlackBerryProject = false;

        // The Bean fires change events with this descriptor as the source. Defaults are set before
        // load so that stored settings override them only where present.
        bean = new Bean( this );
        bean.set( PROPERTY_BUILD_STYLE, BuildStyle.MANAGED );
        bean.set( PROPERTY_LANGUAGE, Language.C );
        bean.set( PROPERTY_TEMPLATE, ProjectTemplateRegistry.INSTANCE.getTemplate( "com.alrarix.tools.ide.bbt.core.app.empty" ) );
        bean.set( PROPERTY_CREATE_ASSETS_FOLDER, Boolean.valueOf( false ) );
        bean.set( PROPERTY_CREATE_PUBLIC_INCLUDE_FOLDER, Boolean.valueOf( false ) );
        bean.set( PROPERTY_IGNORE_READMES, Boolean.valueOf( false ) );

        // load runs last so that valid saved choices from an earlier wizard session replace the
        // defaults set above.
        load();
    }

    /**
     * @return a list of the names of the build configurations whose build variants are makefile-compatible
     */
    public static List<String> getCommonBuildConfigurationNames() {
        // Walks CONFIG_NAMES in insertion order, device names before simulator names, and keeps
        // only names whose build variant reports itself makefile compatible. This is the same
        // filter createRecursiveMakeStructure applies when it creates configurations.
        ImmutableList.Builder<String> result = ImmutableList.builder();

        for( Map<BuildVariant, String> next : CONFIG_NAMES.values() ) {
            for( Map.Entry<BuildVariant, String> nextVariant : next.entrySet() ) {
                if( nextVariant.getKey().isMakefileCompatible() ) {
                    result.add( nextVariant.getValue() );
                }
            }
        }

        return result.build();
    }

    public boolean isBlackBerryProject() {
        return isBlackBerryProject;
    }

    public void setBlackBerryProject( boolean isBlackBerryProject ) {
        this.isBlackBerryProject = isBlackBerryProject;
    }

    public final IWorkspace getWorkspace() {
        return ws;
    }

    public final IWorkspaceRoot getWorkspaceRoot() {
        return ws.getRoot();
    }

    public final ISettings getSettings() {
        return settings;
    }

    public final ProjectTemplate getTemplate() {
        return ( ProjectTemplate ) bean.get( PROPERTY_TEMPLATE );
    }

    public final void setTemplate( final ProjectTemplate template ) {
        bean.set( PROPERTY_TEMPLATE, template );
    }

    public final String getInitialActiveConfigurationName() {
        // The property stays null until a name is set explicitly; until then the value comes from
        // the new-project preference, so this getter returns the effective name.
        String result = ( String ) bean.get( PROPERTY_INITIAL_ACTIVE_CONFIGURATION_NAME );
        if( result == null ) {
            result = BBTCorePreferences.getNewProjectActiveConfiguration();
        }

        return result;
    }

    public final void setInitialActiveConfigurationName( final String name ) {
        // The comparison is made against the effective name, including the preference fallback.
        // Setting the name the preference already gives, while nothing is stored, therefore stores
        // nothing and fires no event.
        if( !Objects.equal( name, getInitialActiveConfigurationName() ) ) {
            bean.set( PROPERTY_INITIAL_ACTIVE_CONFIGURATION_NAME, name );
        }
    }

    public final boolean isCreateAssetsFolder() {
        // Never unboxes null, because the constructor stores false and the setter only stores
        // boxed primitives.
        return ( ( Boolean ) bean.get( PROPERTY_CREATE_ASSETS_FOLDER ) ).booleanValue();
    }

    public final void setCreateAssetsFolder( final boolean createAssetsFolder ) {
        bean.set( PROPERTY_CREATE_ASSETS_FOLDER, Boolean.valueOf( createAssetsFolder ) );
    }

    public final boolean isCreatePublicIncludeFolder() {
        return ( ( Boolean ) bean.get( PROPERTY_CREATE_PUBLIC_INCLUDE_FOLDER ) ).booleanValue();
    }

    /**
     * Despite its parameter name, this sets the public include folder flag, which
     * createPublicFolder honours only for library templates.
     */
    public final void setCreatePublicIncludeFolder( final boolean createAssetsFolder ) {
        bean.set( PROPERTY_CREATE_PUBLIC_INCLUDE_FOLDER, Boolean.valueOf( createAssetsFolder ) );
    }

    /**
     * Whether readme files should not be generated with new project.
     * 
     * @return true,if we are to ignore the creation of readme files, false if we are to go ahead as planned with
     *         readme creation.
     */
    public boolean isIgnoreReadmes() {
        // Read by getCreateFilesFilter when the template's files are expanded.
        return ( ( Boolean ) bean.get( PROPERTY_IGNORE_READMES ) ).booleanValue();
    }

    /**
     * Sets whether to ignore readmes.
     * 
     * @param newIgnoreReadmes
     *            the new flag as to whether to ignore readmes or not.
     */
    public NewProjectDescriptor setIgnoreReadmes( final boolean newIgnoreReadmes ) {
        // Returns this descriptor so calls can be chained.
        bean.set( PROPERTY_IGNORE_READMES, Boolean.valueOf( newIgnoreReadmes ) );
        return this;
    }

    public final QnxConfig.InstallData getTargetSDK() {
        // Null unless a caller set it; createProject applies it to the project only when it is
        // non-null.
        return ( QnxConfig.InstallData ) bean.get( PROPERTY_TARGET_SDK );
    }

    public final void setTargetSDK( final QnxConfig.InstallData sdk ) {
        bean.set( PROPERTY_TARGET_SDK, sdk );
    }

    private void load() {
        // The settings keys differ from the Bean property names: build-style here versus
        // buildStyle. Each value is applied only when the lookup yields non-null, so missing or
        // unrecognised entries keep the constructor defaults.
        final Language lang = Language.forKey( settings.get( "language" ) );
        if( lang != null ) {
            setLanguage( lang );
        }

        final BuildStyle bs = BuildStyle.forKey( settings.get( "build-style" ) );
        if( bs != null ) {
            setBuildStyle( bs );
        }

        final String templateID = settings.get( "template" );
        if( templateID != null ) {
            // The registry result is stored as returned, replacing the default template whenever a
            // template ID was saved.
            setTemplate( ProjectTemplateRegistry.INSTANCE.getTemplate( templateID ) );
        }
    }

    private void save() {
        // Runs at the start of createProject, so the choices used for this project become the
        // starting point of the next descriptor built on the same settings; a null template is
        // written as a null ID.
        settings.put( "language", getLanguage().key() );
        settings.put( "build-style", getBuildStyle().key() );
        settings.put( "template", getTemplate() == null ? null : getTemplate().getID() );
    }

    public String getProjectName() {
        return ( String ) bean.get( PROPERTY_PROJECT_NAME );
    }

    public void setProjectName( String projectName ) {
        bean.set( PROPERTY_PROJECT_NAME, projectName );
    }

    public IPath getLocation() {
        IPath result = ( IPath ) bean.get( PROPERTY_LOCATION );
        // Falls back to the workspace root location when no location was set, which createProject
        // and storageDirectoryExists treat as the default project placement.
        return result == null ? ResourcesPlugin.getWorkspace().getRoot().getLocation() : result;
    }

    public void setLocation( IPath location ) {
        bean.set( PROPERTY_LOCATION, location );
    }

    public BuildStyle getBuildStyle() {
        return ( BuildStyle ) bean.get( PROPERTY_BUILD_STYLE );
    }

    public void setBuildStyle( BuildStyle buildStyle ) {
        // A null style is stored as MANAGED, so getBuildStyle returns the value that createProject
        // switches on.
        bean.set( PROPERTY_BUILD_STYLE, buildStyle == null ? BuildStyle.MANAGED : buildStyle );
    }

    public Language getLanguage() {
        return ( Language ) bean.get( PROPERTY_LANGUAGE );
    }

    public void setLanguage( Language language ) {
        // A null language is stored as C, so only an explicit CPP choice adds the C++ nature.
        bean.set( PROPERTY_LANGUAGE, language == null ? Language.C : language );
    }

    public IFile getFileToOpen() {
        return fileToOpen;
    }

    public IFile getBARDescriptor() {
        return barDescriptor;
    }

    public void setProjectInitializationEnabled( boolean projectInitializationEnabled ) {
        this.projectInitializationEnabled = projectInitializationEnabled;
    }

    // -- IWorkspaceRunnable Contract --------------------------------------------------------------

    public void run( final IProgressMonitor monitor ) throws CoreException {
        // Keeps the created project in the field as well, so revert can delete it if the workspace
        // operation fails afterwards.
        project = createProject( monitor );
    }

    // -- Project Creation -------------------------------------------------------------------------

    public IProject createProject( final IProgressMonitor progress ) throws CoreException {
        // The project handle is looked up by the current project name; the resource is only
        // created when the overload below runs.
        final IProject project = getWorkspaceRoot().getProject( getProjectName() );
        createProject( project, progress );
        return project;
    }

    /**
     * Progress is split into 8 units, plus one when an assets folder will be made. Creation takes
     * 1, opening 1, CDT project creation 1, the C++ nature 1, the assets folder 1 and the template
     * files 4; steps that do not run leave their units unused.
     */
    public void createProject( final IProject result, final IProgressMonitor progress ) throws CoreException {
        int steps = 8;
        if( isCreateAssetsFolder() ) {
            steps += 1;
        }
        final SubMonitor monitor = SubMonitor.convert( progress, "", steps ); //$NON-NLS-1$
        save();
        // Checked before anything is created, so it reflects only folders that existed beforehand
        // and protects them from revert.
        doNotDelete = storageDirectoryExists();
        if( projectInitializationEnabled ) {
            final IProjectDescription description = getWorkspace().newProjectDescription( getProjectName() );
            // A custom location is set only when it differs from the workspace root; otherwise the
            // platform places the project under the root by default.
            if( getLocation() != null && !getLocation().equals( getWorkspaceRoot().getLocation() ) ) {
                description.setLocation( getLocation() );
            }

            result.create( description, monitor.newChild( 1 ) );
        }
        // Must be set before the build-style helpers below, which read the project field or
        // getProject rather than the parameter.
        project = result;

        result.open( monitor.newChild( 1 ) );

        QnxConfig.InstallData targetSDK = getTargetSDK();
        if( targetSDK != null ) {
            // Associates the chosen SDK install with the project before its configurations and
            // descriptor are built.
            QNXIdePlugin.setCurrentInstall( result, targetSDK );
        }

        // Stays empty for build styles other than MANAGED and MAKEFILE; the makefile path may fill
        // it with entry-point assets keyed by configuration name.
        Multimap<String, ? extends BBTAsset> perConfigAssets = ImmutableMultimap.of();

        final ICProject cproject = CoreModel.getDefault().create( result );
        // CDT project creation is skipped when a C project already exists, for example when the
        // caller created the resource and disabled initialization.
        if( cproject == null || !cproject.exists() ) {
            CCorePlugin.getDefault().createCDTProject( result.getDescription(), result, monitor.newChild( 1 ) );
        }

        switch( getBuildStyle() ) {
            case MANAGED:
                perConfigAssets = createManagedProject( result );
                break;
            case MAKEFILE:
                perConfigAssets = createMakefileProject( result );
                break;
            default:
                break;
        }

        // Template natures are appended after the project's existing nature IDs, including the BBT
        // nature just added, and the description is written back only when the template lists any.
        BBTProjectNature.addNature( result );
        Iterable<String> natures = getTemplate().getProjectNatures();
        if( !Iterables.isEmpty( natures ) ) {
            IProjectDescription desc = project.getDescription();
            List<String> natureIDs = ImmutableList.copyOf( Iterables.concat( Arrays.asList( desc.getNatureIds() ), natures ) );
            desc.setNatureIds( Iterables.toArray( natureIDs, String.class ) );
            project.setDescription( desc, null );
        }
        ValidationUtil.ensureValidationBuilder( result );

        // The C++ nature is added only for CPP projects that lack it, consuming one progress unit.
        if( getLanguage() == Language.CPP ) {
            if( !project.hasNature( CCProjectNature.CC_NATURE_ID ) ) {
                CCProjectNature.addCCNature( project, monitor.newChild( 1 ) );
            }
        }

        BlackBerryTabletXML bbtXMLModel = null;

        // Null for non-executable templates, so library projects skip the descriptor and its
        // assets.
        TemplateFile<IFile> xmlFile = getBARDescriptorTemplate();
        if( xmlFile != null ) {
            IFile bbaXML = project.getFile( "bar-descriptor.xml" );
            IFile bbtXML = project.getFile( "blackberry-tablet.xml" );

            // Existence is tested before createFile, which never overwrites an existing file. A
            // descriptor that already existed is therefore left as found and not populated with
            // configurations or assets.
            boolean alreadyExists = ( bbaXML != null && bbaXML.exists() ) || ( bbtXML != null && bbtXML.exists() );

            xmlFile.createFile();
            if( !alreadyExists ) {
                // adjust the CPU
                IBlackBerryTabletSDKDescriptor sdk = IBlackBerryTabletSDKDescriptor.IRegistry.INSTANCE.getSDK( BBTNativeSDK.KIND, project );
                // An SDK whose validator reports error severity aborts creation with
                // InvalidSDKException after the project resource already exists; revert is the way
                // to remove it.
                IStatus valid = sdk.getValidator().validate();

                if (valid.getSeverity() >= IStatus.ERROR)
                    throw new InvalidSDKException(valid);

                bbtXMLModel = sdk.getBlackBerryTabletXML( getProject() );

                // also adds the configurations...
                bbtXMLModel.getConfiguration().getChildren();

                AppDescriptor app = ( AppDescriptor ) bbtXMLModel.getModel();
                ICProjectDescription projDesc = CoreModel.getDefault().getProjectDescription( result, false );

                // Each descriptor configuration that has a CDT configuration of the same name gets
                // its platform architecture from that configuration's CPU key; configurations with
                // no CPU are left unchanged.
                for( Configuration next : app.getConfigurations() ) {
                    ICConfigurationDescription cfgDesc = projDesc.getConfigurationByName( next.getName() );
                    if( cfgDesc != null ) {
                        TargetCPU.Variant cpu = MBSUtil.getCPU( cfgDesc );
                        if( !cpu.isNull() ) {
                            next.setPlatformArchitecture( PlatformArchKind.get( cpu.key() ) );
                        }
                    }
                }

                // These assets go to the descriptor's root configuration, so every configuration
                // packages them.
                Collection<BBTAsset> assetsForAllConfigs = Lists.newArrayListWithExpectedSize( 1 );

                // add an assets folder, if desired
                if( isCreateAssetsFolder() ) {
                    BBTAsset assetsFolder = createAssetsFolder( monitor.newChild( 1 ) );
                    if( assetsFolder != null ) {
                        // put the assets folder into *all* configurations
                        assetsForAllConfigs.add( assetsFolder );
                    }
                }

                // get shared libraries for the target CPU in the active configuration
                ICConfigurationDescription activeConfig = projDesc.getActiveConfiguration();
                // Shared libraries are resolved only for the CPU of the active configuration, yet
                // they are added to the root, so every configuration receives the same set.
                if( activeConfig != null ) {
                    Configuration bbtConfig = app.getConfigurationByName( activeConfig.getName() );
                    if( bbtConfig != null ) {
                        assetsForAllConfigs.addAll( getTargetOverrideLibraryAssets( bbtConfig, activeConfig, TargetCPU.variantForKey( bbtConfig.getPlatformArchitecture().getLiteral() ) ) );
                    }
                }

                // per-configuration assets are matched to the descriptor's configurations by name
                addAssets( bbtXMLModel, assetsForAllConfigs, perConfigAssets );
            }

            // Prefers bar-descriptor.xml, falls back to blackberry-tablet.xml, and yields null
            // when neither exists.
            barDescriptor = bbaXML != null && bbaXML.exists() ? bbaXML : bbtXML != null && bbtXML.exists() ? bbtXML : null;
        }

        // Makefile projects receive template files at the project root; managed projects receive
        // them in the src folder that createManagedProject created.
        final IContainer container = isMakefile() ? getProject() : getProject().getFolder( "src" );
        // The template expands its files with the variables from getVariables and may use the
        // descriptor model when one was populated; the filter drops README attributes when
        // ignoreReadmes is set.
        Map<String, IFile> fileMappings = getTemplate().createFiles( getProject(), container, bbtXMLModel, getVariables(), getCreateFilesFilter(), monitor.newChild( 4 ) );

        // Null when the template's open-file key is not among the created files.
        fileToOpen = fileMappings.get( getTemplate().getOpenFile() );

        // The model is saved only when it was loaded and populated above, so an untouched
        // pre-existing descriptor is never rewritten.
        if( bbtXMLModel != null ) {
            bbtXMLModel.save();
        }
    }

    /**
     * Returns a filter that accepts every attribute kind, or every kind except READMES when
     * readmes are to be ignored.
     */
    private Predicate<? super ProjectTemplate.AttributeKind> getCreateFilesFilter() {
        Predicate<? super ProjectTemplate.AttributeKind> result;

        if( !isIgnoreReadmes() ) {
            result = Predicates.alwaysTrue();
        }
        else {
            result = Predicates.not( Predicates.equalTo( ProjectTemplate.AttributeKind.READMES ) );
        }

        return result;
    }

    /**
     * General assets go to the root configuration; per-configuration assets are looked up by child
     * configuration name. Guava's Multimap.get returns an empty collection for unknown names, so
     * children with no entry get nothing added.
     */
    private void addAssets( BlackBerryTabletXML bbtXML, Iterable<? extends BBTAsset> generalAssets, Multimap<String, ? extends BBTAsset> perConfigAssets ) throws CoreException {

        IBBTConfiguration rootConfig = bbtXML.getConfiguration();
        rootConfig.addAssets( generalAssets );

        if( perConfigAssets != null ) {
            for( IBBTConfiguration next : rootConfig.getChildren() ) {
                Iterable<? extends BBTAsset> toAdd = perConfigAssets.get( next.getName() );
                if( toAdd != null ) {
                    // When the new assets include an entry point, existing entry points of that
                    // child are removed first. For example, a child that already lists an old
                    // entry point ends up listing only the new one, so a changed artifact name
                    // leaves no stale entry.
                    Predicate<? super BBTAsset> isEntry = BBTAssetPredicates.isA( BBTAsset.BBTAssetType.ENTRY_POINT );
                    if( Iterables2.exists( toAdd, isEntry ) ) {
                        // remove prospective entry points in case an artifact name changed
                        next.removeAssets( Iterables.filter( next.getAssets(), isEntry ) );
                    }

                    next.addAssets( toAdd );
                }
            }
        }
    }

    /**
     * Takes the first variant folder of the layout for this CPU and debug flag and appends the
     * project name as the binary file name. For project demo and folder F, the source is F/demo
     * and the asset name is demo. It returns null when the layout has no folder for that pair.
     */
    private BBTAsset getDefaultEntryPoint( QNXProjectLayout layout, TargetCPU.Variant arch, boolean debug ) {
        BBTAsset result = null;

        QNXProjectLayout.BuildVariant build = layout.getBuildVariant( debug );
        Iterator<IPath> variantFolders = layout.getVariantFolders( arch, build ).iterator();
        if( variantFolders.hasNext() ) {
            IPath sourcePath = variantFolders.next().append( getProject().getName() );
            result = new BBTAsset( sourcePath.toString(), sourcePath.lastSegment(), BBTAsset.BBTAssetType.ENTRY_POINT );
        }

        return result;
    }

    /**
     * Each template library name N is turned into libN.so; for example, foo becomes libfoo.so.
     * Names that do not resolve, or that resolve to a library the target already provides, are
     * skipped. Others are packaged under a path expressed relative to the container, using the
     * library's SONAME or, if that is blank, its file name.
     */
    private Collection<? extends BBTAsset> getTargetOverrideLibraryAssets( Container container, ICConfigurationDescription config, TargetCPU.Variant arch ) {
        Collection<BBTAsset> result = Lists.newArrayList();

        Supplier<IProject> project = Suppliers.ofInstance( getProject() );
        IPathResolver pathResolver = new IDEPathResolver( project );
        AppDescriptorModel model = new AppDescriptorModel( project, pathResolver );
        RequiredLibrariesDependencyAnalyzer analyzer = ( RequiredLibrariesDependencyAnalyzer ) model.getAssetDependencyAnalyzer();

        // Only names that parse as shared binaries produce an asset; a resolved file that is not a
        // shared object is skipped.
        for( String next : getTemplate().getLibnames() ) {
            next = "lib" + next + ".so";

            String resolved = analyzer.resolveLibraryLocation( arch, config, next );
            if( resolved != null && !analyzer.isTargetLibrary( arch, resolved ) ) {
                String path = pathResolver.deresolve( container, resolved );

                IPath source = new Path( resolved );
                IBinaryParser.IBinaryShared shlib = model.getBinaryObject( source, IBinaryParser.IBinaryShared.class );
                if( shlib != null ) {
                    String soname = shlib.getSoName();
                    if( StringUtil.isBlank( soname ) ) {
                        soname = source.lastSegment();
                    }

                    result.add( new BBTAsset( path, soname, BBTAsset.BBTAssetType.SHARED_LIBRARY ) );
                }
            }
        }

        return result;
    }

    /**
     * Null before createProject assigns it and after revert.
     */
    public IProject getProject() {
        return project;
    }

    /**
     * With a custom location, the location folder itself is tested. With the workspace root as
     * location, the project's folder under the root is tested; for example, a project named demo
     * tests root/demo.
     */
    public boolean storageDirectoryExists() {
        boolean result = false;
        IPath location = getLocation();

        if( location != null ) {
            if( !location.equals( getWorkspaceRoot().getLocation() ) ) {
                result = location.toFile().exists();
            }
            else {
                result = location.append( getProjectName() ).toFile().exists();
            }
        }
        else {
            location = getWorkspaceRoot().getLocation();
            if( location != null ) {
                location = location.append( getProjectName() );
                result = location.toFile().exists();
            }
        }

        return result;
    }

    /**
     * Deletes the project together with its contents only when its storage directory was not there
     * before creation; the field is cleared in every case.
     */
    public void revert() throws CoreException {
        if( project != null && !doNotDelete ) {
            project.delete( true, null );
        }
        project = null;
    }

    /**
     * Only the MAKEFILE branch of createProject calls this, so a template with an artifact type
     * gets the recursive make layout. Without an artifact type, BlackBerry projects get the
     * BlackBerry configuration set, and any other project gets no configurations here.
     */
    private Multimap<String, ? extends BBTAsset> createMakefileProject( final IProject project ) throws CoreException {
        final Multimap<String, BBTAsset> result = ArrayListMultimap.create();
        final ICProjectDescription description = descMgr.createProjectDescription( project, false, false );
        // initProject reads the project field, which createProject set to this same project.
        final ManagedProject managed = initProject( description );

        final ArtifactType artifactType = getTemplate().getArtifactType();
        final boolean isRecursiveMake = isMakefile() && artifactType != null;

        IConfiguration toActivate = null;

        if( isRecursiveMake ) {
            toActivate = createRecursiveMakeStructure( result, description, managed, artifactType );
        }
        else if( isBlackBerryProject ) {
            // BlackBerry project
            toActivate = createBlackBerryStructure( result, description, managed, artifactType );
        }

        if( toActivate != null ) {
            // Activation goes through the configuration's description so that the stored project
            // description records it.
            ManagedBuildManager.getDescriptionForConfiguration( toActivate ).setActive();
        }

        // The description is stored after all configurations exist and the active one is chosen,
        // so they are committed together.
        descMgr.setProjectDescription( project, description );
        // Creates public only for library templates with the public include flag set; the returned
        // folder is not used by the makefile path.
        createPublicFolder();

        return result;
    }

    /**
     * Creates Device-Debug first and makes it active, then every other name except Device-Debug
     * and Device-Profile: Device-Release, Device-Coverage and the three simulator configurations,
     * six in all. A later configuration replaces the default as active only when its name equals
     * the initial active name.
     */
    private IConfiguration createBlackBerryStructure( Multimap<String, BBTAsset> result, ICProjectDescription description, ManagedProject managed, ArtifactType artifactType ) throws CoreException {

        final IConfiguration defaultConfig = createMakefileConfiguration( managed, description, CFGNAME_DEFAULT, MBSUtil.DEVICE, BuildVariant.DEBUG );

        description.setActiveConfiguration( ManagedBuildManager.getDescriptionForConfiguration( defaultConfig ) );

        IConfiguration toActivate = defaultConfig;
        String activeName = getInitialActiveConfigurationName();

        List<ConfigSpec> configs = Lists.newArrayList();

        for( TargetCPU.Variant cpuVariant : CONFIG_NAMES.keySet() ) {
            for( Map.Entry<BuildVariant, String> next : CONFIG_NAMES.get( cpuVariant ).entrySet() ) {
                String configName = next.getValue();
                if( !CFGNAME_DEFAULT.equals( configName ) && !"Device-Profile".equals( configName ) ) {
                    BuildVariant buildVariant = next.getKey();
                    IConfiguration config = createMakefileConfiguration( managed, description, configName, cpuVariant, buildVariant );
                    // Because environment values are appended with a comma, these values join the
                    // ones createMakefileConfiguration already added for the same variable names;
                    // here the variant value is this configuration's own variant key.
                    addEnvironment( config, CPULIST, cpuVariant.cpu().key(), buildVariant.isDebug() ? VARIANTLIST : EXCLUDE_VARIANTLIST, buildVariant.key() );

                    configs.add( new ConfigSpec( config, cpuVariant, buildVariant ) );

                    if( activeName.equals( config.getName() ) ) {
                        toActivate = config;
                    }
                }
            }
        }

        return toActivate;
    }

    /**
     * Creates configurations only for makefile-compatible variants and activates the first whose
     * name equals the initial active name; it returns null when none matches, leaving the
     * description's default active configuration. It then generates the recursive makefile tree
     * and records one default entry point per created configuration.
     */
    private IConfiguration createRecursiveMakeStructure( Multimap<String, BBTAsset> perConfigAssets, ICProjectDescription projDesc, ManagedProject managed, final ArtifactType artifactType ) throws CoreException {
        IConfiguration result = null;

        String activeName = getInitialActiveConfigurationName();

        List<ConfigSpec> configs = Lists.newArrayList();

        for( TargetCPU.Variant cpuVariant : CONFIG_NAMES.keySet() ) {
            for( Map.Entry<BuildVariant, String> next : CONFIG_NAMES.get( cpuVariant ).entrySet() ) {
                BuildVariant buildVariant = next.getKey();
                if( buildVariant.isMakefileCompatible() ) {
                    String configName = next.getValue();

                    IConfiguration config = createMakefileConfiguration( managed, projDesc, configName, cpuVariant, buildVariant );
                    // Appends the same variable names that createMakefileConfiguration already set
                    // for this configuration, joined by commas.
                    addEnvironment( config, CPULIST, cpuVariant.cpu().key(), buildVariant.isDebug() ? VARIANTLIST : EXCLUDE_VARIANTLIST, BuildVariant.DEBUG.key() );

                    configs.add( new ConfigSpec( config, cpuVariant, buildVariant ) );

                    if( result == null && Objects.equal( config.getName(), activeName ) ) {
                        result = config;
                    }
                }
            }
        }

        IQNXProjectContext ctx = IQNXProjectContext.Factory.INSTANCE.create( getProject() );

        IMakefileContentProvider content = new IMakefileContentProvider() {
            // Supplies makefile text for two placements and returns null for any other. OPTIONS
            // collects include paths, library paths, CCFLAGS, LDFLAGS and an always-written LIBS
            // line. MACRO_OVERRIDES redefines BUILDNAME.
            public String generate( final QNXProjectLayout layout, final BuildOptionTypeKind.PlacementKind placement ) {
                String result = null;

                final ProjectTemplate template = getTemplate();

                switch( placement ) {
                    case OPTIONS:
                        StringBuilder buf = new StringBuilder( 128 );

                        // add the include paths for the recursive makefile
                        Iterable<String> includes = template.getIncludePaths();
                        if( !Iterables.isEmpty( includes ) ) {
                            if( buf.length() > 0 ) {
                                buf.append( StringUtil.NEWLINE );
                            }

                            buf.append( "# " ).append( template.getIncludePathsComment() ).append( StringUtil.NEWLINE );

                            // For include paths a and b, this writes EXTRA_INCVPATH+=a b; long
                            // lists wrap with a backslash continuation.
                            buf.append( "EXTRA_INCVPATH+=" ).append( joiner.join( includes ) ).append( StringUtil.NEWLINE );
                        }

                        // add the library paths for the recursive makefile
                        Iterable<String> libraries = template.getLibraryPaths();
                        if( !Iterables.isEmpty( libraries ) ) {
                            if( buf.length() > 0 ) {
                                buf.append( StringUtil.NEWLINE );
                            }

                            buf.append( "# " ).append( template.getLibraryPathsComment() ).append( StringUtil.NEWLINE );
                            buf.append( "EXTRA_LIBVPATH+=" ).append( joiner.join( libraries ) ).append( StringUtil.NEWLINE );
                        }

                        appendMacro( buf, "CCFLAGS", template.getCompilerFlags(), template.getCompilerFlagsComment() );
                        appendMacro( buf, "LDFLAGS", template.getLinkerFlags(), template.getLinkerFlagsComment() );
                        // Forced, so a LIBS+= line is written even when the template lists no
                        // library names.
                        appendMacro( buf, "LIBS", template.getLibnames(), template.getLibsComment(), true );

                        result = buf.toString();
                        break;

                    case MACRO_OVERRIDES:
                        // output the override for the BUILDNAME macro so that the _g suffix is dropped
                        buf = new StringBuilder( 128 );
                        buf.append( "# Suppress the _g suffix from the debug variant" ).append( StringUtil.NEWLINE );

                        // NLS.bind substitutes $(NAME) for the {0} placeholder of the template's
                        // output name pattern. If the pattern were lib{0}, the line would read
                        // BUILDNAME=$(IMAGE_PREF_$(BUILD_TYPE))lib$(NAME)$(IMAGE_SUFF_$(BUILD_TYPE)).
                        String buildName = NLS.bind( template.getOutputNamePattern(), "$(NAME)" );
                        buf.append( "BUILDNAME=$(IMAGE_PREF_$(BUILD_TYPE))" ).append( buildName ).append( "$(IMAGE_SUFF_$(BUILD_TYPE))" ).append( StringUtil.NEWLINE );

                        // For shared library templates a second override names the static archive,
                        // adding an S before the archive suffix.
                        if( artifactType == ArtifactType.SHLIB ) {
                            // suppress the _g from AR (static) builds of shared library templates
                            buf.append( "BUILDNAME_SAR=$(IMAGE_PREF_AR)" ).append( buildName ).append( "S$(IMAGE_SUFF_AR)" ).append( StringUtil.NEWLINE );
                        }

                        result = buf.toString();
                        break;

                    default:
                        break;
                }

                return result;
            }
        };

        // Describes a tree with both CPU variants and the r and g variant folders, without the QNX
        // internal makefile or an OS layer, and with the makefile content above attached at the
        // root path.
        QNXProjectLayout layout = new QNXProjectLayout() //
                .withoutQNXInternalMakefile() //
                .withoutOSLayer() //
                .withCPU( MBSUtil.DEVICE ) //
                .withCPU( MBSUtil.SIMULATOR ) //
                .withOutput( getOutputKind( artifactType ) ) //
                .withVariant( "r" ) //
                .withVariant( "g" ) //
                .withMakefileContent( Collections.singletonMap( Path.EMPTY, content ) );

        // Archive-variant templates also get static library output alongside their main output
        // kind.
        if( getTemplate().isArchiveVariantIncluded() ) {
            layout = layout.withOutput( OutputKind.STATIC_LIB );
        }

        // Generation must happen before the loop below, which reads the layout's variant folders
        // to build entry points.
        layout.generate( ctx );

        for( ConfigSpec next : configs ) {
            perConfigAssets.put( next.config.getName(), getDefaultEntryPoint( layout, next.cpuVariant, next.buildVariant.isDebug() ) );
        }

        return result;
    }

    /**
     * Writes the macro only when it has values.
     */
    private void appendMacro( StringBuilder buf, String name, Iterable<String> value, String comment ) {
        appendMacro( buf, name, value, comment, false );
    }

    /**
     * When writing, it always starts with a blank line, adds a # comment only if the comment is
     * non-blank, and appends the values joined by joiner. For example, CCFLAGS with -O2 and -g
     * gives CCFLAGS+=-O2 -g. With force set and no values, it writes CCFLAGS+= with nothing after
     * it.
     */
    private void appendMacro( StringBuilder buf, String name, Iterable<String> value, String comment, boolean force ) {

        if( !Iterables.isEmpty( value ) || force ) {
            buf.append( StringUtil.NEWLINE );

            if( StringUtil.isNonBlank( comment ) ) {
                buf.append( "# " ).append( comment ).append( StringUtil.NEWLINE );
            }

            buf.append( name ).append( "+=" ).append( joiner.join( value ) ).append( StringUtil.NEWLINE );
        }
    }

    /**
     * Arguments are name and value pairs. For example, (CPULIST, c, VARIANTLIST, v) adds two
     * variables, while an odd count throws IllegalArgumentException once the last name has no
     * value. Each value is appended to any existing value with a comma, scoped to the
     * configuration's description, which must already be attached to the configuration.
     */
    private void addEnvironment( IConfiguration config, String name1, String value1, String... more ) {
        List<String> pairs = Lists.asList( name1, value1, more );

        ICConfigurationDescription cfgDesc = ManagedBuildManager.getDescriptionForConfiguration( config );
        IContributedEnvironment env = CCorePlugin.getDefault().getBuildEnvironmentManager().getContributedEnvironment();

        for( Iterator<String> iter = pairs.iterator(); iter.hasNext(); ) {
            String name = iter.next();
            if( !iter.hasNext() ) {
                throw new IllegalArgumentException( new StringBuilder( "No value for environment variable " ).append( name ).toString() );
            }

            env.addVariable( name, iter.next(), IEnvironmentVariable.ENVVAR_APPEND, ",", cfgDesc );
        }
    }

    private IConfiguration createMakefileConfiguration( ManagedProject managed, ICProjectDescription desc, String name, TargetCPU.Variant cpu, BuildVariant buildVariant ) throws CoreException {
        // The configuration is created first, then registered with the project description, and
        // the description is linked back. That link is required before addEnvironment can look it
        // up.
        IConfiguration result = MBSUtil.createMakefileConfiguration( name, managed );

        ICConfigurationDescription cfgDesc = desc.createConfiguration( ManagedBuildManager.CFG_DATA_PROVIDER_ID, result.getConfigurationData() );
        ( ( org.eclipse.cdt.managedbuilder.internal.core.Configuration ) result ).setConfigurationDescription( cfgDesc );

        MBSUtil.setCPU( result, cpu );
        // A null build variant adds no environment, so only the CPU and include paths apply.
        if( !buildVariant.isNull() ) {
            addEnvironment( result, CPULIST, cpu.cpu().key(), buildVariant.isDebug() ? VARIANTLIST : EXCLUDE_VARIANTLIST, BuildVariant.DEBUG.key() );
        }

        addIncludeAndLibraryPaths( result, cpu, buildVariant );

        // BlackBerry configurations all build Device-Debug as their incremental and automatic
        // target, with automatic and parallel builds turned on.
        if( isBlackBerryProject ) {
            // set the default build targets and enable auto and parallel builds
            IBuilder builder = result.getEditableBuilder();
            builder.setBuildAttribute( "org.eclipse.cdt.make.core.build.target.inc", CFGNAME_DEFAULT );
            builder.setBuildAttribute( "org.eclipse.cdt.make.core.build.target.auto", CFGNAME_DEFAULT );
            builder.setBuildAttribute( "org.eclipse.cdt.make.core.enableAutoBuild", "true" );
            builder.setParallelBuildOn( true );
        }

        return result;
    }

    /**
     * Template paths are placed ahead of the configuration's existing paths after macro
     * substitution for the given CPU and variant. Library paths are applied only to configurations
     * with managed build on, so makefile configurations receive include paths alone.
     */
    private void addIncludeAndLibraryPaths( IConfiguration config, TargetCPU.Variant cpuVariant, BuildVariant buildVariant ) {
        ProjectTemplate template = getTemplate();

        // include directories
        Iterable<String> extraIncludes = template.getIncludePaths();
        if( !Iterables.isEmpty( extraIncludes ) ) {
            Iterable<String> includes = MBSUtil.getIncludePath( config );
            includes = Iterables.concat( substituteMacros( extraIncludes, cpuVariant, buildVariant ), includes );

            MBSUtil.setIncludePath( config, Iterables.toArray( includes, String.class ) );
        }

        if( config.isManagedBuildOn() ) {
            Iterable<String> extraLibraries = template.getLibraryPaths();
            if( !Iterables.isEmpty( extraLibraries ) ) {
                Iterable<String> libraries = MBSUtil.getLibraryPath( config );
                libraries = Iterables.concat( substituteMacros( extraLibraries, cpuVariant, buildVariant ), libraries );

                MBSUtil.setLibraryPath( config, Iterables.toArray( libraries, String.class ) );
            }
        }
    }

    /**
     * Creates the src folder and, for library templates that ask for it, the public folder, then
     * one managed configuration for each of the seven names in CONFIG_NAMES. The first
     * configuration whose name equals the initial active name is activated; if none matches, the
     * description keeps its default. The returned multimap carries no per-configuration assets.
     */
    private Multimap<String, ? extends BBTAsset> createManagedProject( final IProject project ) throws CoreException {
        final Multimap<String, BBTAsset> result = ArrayListMultimap.create();
        final ICProjectDescription description = descMgr.createProjectDescription( project, false, false );
        final ManagedProject managed = initProject( description );

        final IFolder srcFolder = project.getFolder( "src" );
        if( srcFolder != null && !srcFolder.exists() ) {
            srcFolder.create( true, true, null );
        }

        final IFolder publicFolder = createPublicFolder();

        List<IConfiguration> configs = Lists.newArrayListWithCapacity( 3 );
        IConfiguration toActivate = null;

        String activeName = getInitialActiveConfigurationName();
        for( TargetCPU.Variant cpuVariant : CONFIG_NAMES.keySet() ) {
            for( Map.Entry<BuildVariant, String> next : CONFIG_NAMES.get( cpuVariant ).entrySet() ) {
                BuildVariant buildVariant = next.getKey();
                String configName = next.getValue();

                IConfiguration config = createManagedConfiguration( managed, description, configName, cpuVariant, buildVariant, srcFolder, publicFolder );
                configs.add( config );

                // activate the first configuration matching the initial active configuration name
                if( toActivate == null && Objects.equal( config.getName(), activeName ) ) {
                    toActivate = config;
                }
            }
        }

        if( toActivate != null ) {
            ManagedBuildManager.getDescriptionForConfiguration( toActivate ).setActive();
        }

        descMgr.setProjectDescription( project, description );
        return result;
    }

    /**
     * Uses the project field, so it must run after createProject assigns it; for non-library
     * templates or when the flag is off it returns null and creates nothing.
     */
    private IFolder createPublicFolder() throws CoreException {
        final IFolder publicFolder = isLibrary() && isCreatePublicIncludeFolder() ? project.getFolder( "public" ) : null; //$NON-NLS-1$
        if( publicFolder != null && !publicFolder.exists() ) {
            publicFolder.create( true, true, null );
        }

        return publicFolder;
    }

    /**
     * Attaches new managed build info, backed by a ManagedProject wrapping the given description,
     * to the project field. Both build-style paths call it before creating configurations.
     */
    private ManagedProject initProject( ICProjectDescription projdesc ) throws CoreException {
        final ManagedBuildInfo buildInfo = ManagedBuildManager.createBuildInfo( project );
        final ManagedProject result = new ManagedProject( projdesc );
        buildInfo.setManagedProject( result );
        return result;
    }

    private IConfiguration createManagedConfiguration( final ManagedProject project, final ICProjectDescription projdesc, final String name, final TargetCPU.Variant cpu, final BuildVariant buildVariant,
            final IFolder srcFolder, final IFolder publicFolder ) throws CoreException {
        final ProjectTemplate template = getTemplate();

        // The configuration is created from the template's artifact type and the given variant and
        // gets its CPU.
        IConfiguration result = MBSUtil.createManagedConfiguration( name, project, template.getArtifactType(), buildVariant );
        MBSUtil.setCPU( result, cpu );

        try {
            result.setBuildArtefactType( template.getArtifactType().key() );
        }
        catch( final BuildException e ) {
            // A failure to set the artifact type is logged and creation continues.
            BBTCorePlugin.error( "Could not set executable artifact type.", e ); //$NON-NLS-1$
        }

        List<ICSourceEntry> entries = Lists.newArrayList( result.getSourceEntries() );
        for( Iterator<ICSourceEntry> iter = entries.iterator(); iter.hasNext(); ) {
            ICSourceEntry next = iter.next();
            // Entries with fewer than two path segments, such as one covering the whole project,
            // are dropped so that only src and, when present, public are compiled.
            if( next.getFullPath().segmentCount() < 2 ) {
                iter.remove();
            }
        }

        entries.add( new CSourceEntry( srcFolder.getProjectRelativePath(), null, ICSettingEntry.VALUE_WORKSPACE_PATH | ICSettingEntry.RESOLVED ) );

        if( publicFolder != null ) {
            entries.add( new CSourceEntry( publicFolder.getProjectRelativePath(), null, ICSettingEntry.VALUE_WORKSPACE_PATH | ICSettingEntry.RESOLVED ) );
        }
        MBSUtil.setSourceEntries( result, entries );

        MBSUtil.setLanguage( result, getLanguage() );

        Iterable<String> libs = MBSUtil.getLibraries( result );
        // Template library names are placed before the configuration's existing libraries.
        libs = Iterables.concat( template.getLibnames(), libs );

        MBSUtil.setLibraries( result, Iterables.toArray( libs, String.class ) );

        // The output name pattern is bound with ${ProjName}, then any $(CPU) is replaced and other
        // $(...) macros become CDT ${...} variables.
        String buildName = NLS.bind( template.getOutputNamePattern(), "${ProjName}" );
        result.setArtifactName( substituteMacros( buildName, cpu, buildVariant ) );

        addIncludeAndLibraryPaths( result, cpu, buildVariant );

        // Template compiler and linker flags are applied to each configuration.
        MBSUtil.setCompilerFlags( result, template.getCompilerFlags() );
        MBSUtil.setLinkerFlags( result, template.getLinkerFlags() );

        // add the configuration
        final ICConfigurationDescription cfgDesc = projdesc.createConfiguration( ManagedBuildManager.CFG_DATA_PROVIDER_ID, result.getConfigurationData() );
        ( ( org.eclipse.cdt.managedbuilder.internal.core.Configuration ) result ).setConfigurationDescription( cfgDesc );

        // Library projects export settings to projects that reference them. The exports are the
        // resolved artifact as a library file and the build folder as a workspace library path.
        // When a public folder exists, they also include that folder as an include path, which is
        // added to this configuration's own include path as well.
        if( isLibrary() ) {
            List<ICSettingEntry> exports = Lists.newArrayListWithExpectedSize( 3 );

            exports.add( CDataUtil.createEntry( ICSettingEntry.LIBRARY_FILE, MBSUtil.getResolvedArtifactName( result ), null, null, 0 ) );
            exports.add( CDataUtil.createEntry( ICSettingEntry.LIBRARY_PATH, PathUtil.workspaceRelativePath( result.getBuilder().getBuildPath() ), null, null, ICSettingEntry.VALUE_WORKSPACE_PATH ) );

            if( publicFolder != null ) {
                exports.add( CDataUtil.createEntry( ICSettingEntry.INCLUDE_PATH, publicFolder.getFullPath().toString(), null, null, ICSettingEntry.VALUE_WORKSPACE_PATH ) );

                // add exported include path to the source
                MBSUtil.addIncludePath( result, Collections.singleton( PathUtil.workspaceLoc( String.format( "/%s/%s", "${ProjName}", publicFolder.getName() ) ) ) );
            }

            cfgDesc.createExternalSetting( null, null, null, Iterables.toArray( exports, ICSettingEntry.class ) );
        }

        return result;
    }

    private boolean isMakefile() {
        if( getBuildStyle() == BuildStyle.MAKEFILE ) {
            return true;
        }

        return false;
    }

    /**
     * Rewrites make-style macros as CDT variables. For example, $(QNX_TARGET)/usr/include becomes
     * ${QNX_TARGET}/usr/include; in the replacement, the escaped dollar is literal and $1 is the
     * captured name.
     */
    private Function<String, String> macroToCDTVariableTransformation() {
        return new Function<String, String>() {
            final Pattern variablePattern = Pattern.compile( "\\$\\(([^)]+)\\)" ); //$NON-NLS-1$

            @Override
            public String apply( String input ) {
                return variablePattern.matcher( input ).replaceAll( "\\${$1}" ); //$NON-NLS-1$
            }
        };
    }

    /**
     * The result first replaces $(CPU) with the CPU key when a CPU variant is given, then converts
     * the remaining $(...) macros to ${...}. For CPU key k, $(SDK)/lib/$(CPU) becomes
     * ${SDK}/lib/k. With no CPU, $(CPU) is converted to ${CPU} instead.
     */
    private Function<String, String> macroSubstitutionFunction( TargetCPU.Variant cpuVariant, BuildVariant buildVariant ) {
        if( buildVariant.isNull() ) {
            // default to RELEASE when the variant is unspecified
            buildVariant = BuildVariant.RELEASE;
        }

        Function<String, String> result = null;

        if( !cpuVariant.isNull() ) {
            final TargetCPU cpu = cpuVariant.cpu();

            result = new Function<String, String>() {
                public String apply( final String input ) {
                    return input.replace( "$(CPU)", cpu.key() );
                }
            };
        }

        if( result == null ) {
            result = macroToCDTVariableTransformation();
        }
        else {
            // Functions.compose applies the CPU replacement first and the CDT conversion second,
            // so $(CPU) is consumed before the general rewrite can turn it into ${CPU}.
            result = Functions.compose( macroToCDTVariableTransformation(), result );
        }

        if( result == null ) {
            result = Functions.identity();
        }

        return result;
    }

    Iterable<String> substituteMacros( Iterable<String> paths, TargetCPU.Variant cpuVariant, BuildVariant buildVariant ) {
        // Iterables.transform is lazy, so the substitution runs each time the result is iterated.
        return Iterables.transform( paths, macroSubstitutionFunction( cpuVariant, buildVariant ) );
    }

    String substituteMacros( String path, TargetCPU.Variant cpuVariant, BuildVariant buildVariant ) {
        return macroSubstitutionFunction( cpuVariant, buildVariant ).apply( path );
    }

    /**
     * Builds template variables: project, a fixed version of 1.0.0, safe_project and app_name. For
     * a 30-character name, safe_project keeps the first 25 characters of its Java-identifier form.
     * app_name keeps the first 25 characters of the raw name with surrounding whitespace trimmed.
     */
    private Map<String, String> getVariables() {
        final ImmutableMap.Builder<String, String> result = ImmutableMap.builder();

        result.put( "project", getProjectName() ); //$NON-NLS-1$
        result.put( "version", "1.0.0" ); //$NON-NLS-1$ //$NON-NLS-2$

        String safeProject = StringUtil.toValidJavaIdentifier( getProjectName() );
        // truncate long names to 25 characters
        if( safeProject.length() > 25 ) {
            safeProject = safeProject.substring( 0, 25 );
        }

        result.put( "safe_project", safeProject ); //$NON-NLS-1$

        String appName = getProjectName();
        if( appName.length() > 25 ) {
            appName = appName.substring( 0, 25 ).trim();
        }

        result.put( "app_name", appName ); //$NON-NLS-1$

        return result.build();
    }

    /**
     * Only executable templates get a descriptor, built from the bundled
     * templates/project/bar-descriptor.xml with this project's variables. The never-true overwrite
     * predicate leaves any existing file in place.
     */
    private TemplateFile<IFile> getBARDescriptorTemplate() {
        TemplateFile<IFile> result = null;

        if( getTemplate().getArtifactType() == ArtifactType.EXECUTABLE ) {
            final Map<String, String> variables = getVariables();
            result = TemplateFile.createWorkspaceFile( //
                    getProject(), //
                    new Path( "bar-descriptor.xml" ), //
                    FileLocator.find( BBTCorePlugin.getInstance().getBundle(), //
                            new Path( "templates/project" ).append( "bar-descriptor.xml" ), //
                            null ) ) //
                    .withVariables( variables ) //
                    .withOverwritePredicate( Predicates.<IFile> alwaysFalse() //
                    );
        }

        return result;
    }

    /**
     * Returns an asset only when this call created the folder. An assets folder that already
     * existed yields null, so it is not added to the descriptor.
     */
    private BBTAsset createAssetsFolder( IProgressMonitor monitor ) throws CoreException {
        BBTAsset result = null;

        IFolder assets = getProject().getFolder( Messages.NewProjectDescriptor_assetsFolderDefaultName );
        if( !assets.exists() ) {
            assets.create( false, true, monitor );
            if( assets.exists() ) {
                result = new BBTAsset( assets.getName(), assets.getName(), BBTAsset.BBTAssetType.OTHER );
            }
        }

        return result;
    }

    // -- Application Data Logic -------------------------------------------------------------------

    public final boolean isApplication() {
        // True only for a non-null template with an EXECUTABLE artifact type; this is the same
        // test that decides whether a descriptor is created.
        ProjectTemplate template = getTemplate();
        if( template != null && template.getArtifactType() == ArtifactType.EXECUTABLE ) {
            return true;
        }

        return false;
    }

    public final boolean isLibrary() {
        ProjectTemplate template = getTemplate();
        // True when the template's artifact type reports itself a library; a null template or
        // artifact type gives false.
        ArtifactType kind = template == null ? null : template.getArtifactType();
        if( kind != null && kind.isLibrary() ) {
            return true;
        }

        return false;
    }

    /**
     * Maps artifact types onto layout output kinds, with NULL for any other type. It is called
     * only after createMakefileProject has checked that the artifact type is non-null.
     */
    private static OutputKind getOutputKind( ArtifactType artifactType ) {
        switch( artifactType ) {
            case EXECUTABLE:
                return OutputKind.EXECUTABLE;
            case SHLIB:
                return OutputKind.SHARED_LIB;
            case ARCHIVE:
                return OutputKind.STATIC_LIB;
            default:
                return OutputKind.NULL;
        }
    }

    /**
     * These delegate to the Bean, whose events report changes to the PROPERTY_ keys set through
     * this descriptor's setters.
     */
    public void addPropertyChangeListener( PropertyChangeListener listener ) {
        bean.addPropertyChangeListener( listener );
    }

    public void removePropertyChangeListener( PropertyChangeListener listener ) {
        bean.removePropertyChangeListener( listener );
    }

    public void addPropertyChangeListener( String propertyName, PropertyChangeListener listener ) {
        bean.addPropertyChangeListener( propertyName, listener );
    }

    public void removePropertyChangeListener( String propertyName, PropertyChangeListener listener ) {
        bean.removePropertyChangeListener( propertyName, listener );
    }

    /**
     * Holds each configuration created for the recursive make layout with the CPU and variant it
     * was built for, so entry points can be computed after the layout is generated.
     */
    static class ConfigSpec {

        final IConfiguration config;

        final TargetCPU.Variant cpuVariant;

        final BuildVariant buildVariant;

        ConfigSpec( IConfiguration config, TargetCPU.Variant cpuVariant, BuildVariant buildVariant ) {
            this.config = config;
            this.cpuVariant = cpuVariant;
            this.buildVariant = buildVariant;
        }
    }
}
