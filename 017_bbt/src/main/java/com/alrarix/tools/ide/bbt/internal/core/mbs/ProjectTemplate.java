/*
 * Builds a project template from a manifest properties file that is read through a pluggable
 * resource accessor: an OSGi bundle, the caller's class loader or the file system. The constructor
 * loads the manifest at once and merges base manifests from the core plugin bundle into it. After
 * that, every getter reads typed attributes from the merged properties. createFiles then copies
 * the listed source, text, readme and resource files into a project, substituting variables into
 * text files. It also fills the app descriptor model with the icon, splash screens, assets,
 * actions and orientation.
 */
package com.alrarix.tools.ide.bbt.internal.core.mbs;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.alrarix.tools.bbt.appdescriptor.Action;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorFactory;
import com.alrarix.tools.bbt.appdescriptor.Asset;
import com.alrarix.tools.bbt.appdescriptor.InitialWindow;
import com.alrarix.tools.bbt.appdescriptor.OrientationKind;
import com.alrarix.tools.bbt.appdescriptor.util.ProxyOrientKind;
import com.alrarix.tools.bbt.core.model.BlackBerryTabletXML;
import com.alrarix.tools.bbt.xml.core.model.AppDescriptorUtil;
import com.alrarix.tools.ide.bbt.internal.core.BBTCorePlugin;
import com.alrarix.tools.ide.core.QNXIdePlugin;
import com.alrarix.tools.ide.qde.managedbuilder.internal.core.templates.TemplateFile;
import com.alrarix.tools.ide.utils.MakeStringTokenizer;
import com.alrarix.tools.utils.Reflector;
import com.alrarix.tools.utils.StringUtil;
import com.alrarix.tools.utils.collect.Iterables2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Set;

import org.eclipse.cdt.utils.Platform;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Bundle;

/**
 * Instances exist only through the static factories, and each one owns a single accessor and a
 * Manifest that is fully loaded by the time the factory returns.
 */
@SuppressWarnings("restriction")
public class ProjectTemplate {

	///////////////////////////////////////////////////////////////////////////
	// constants
    ///////////////////////////////////////////////////////////////////////////

	private static final String PROJECT_TYPE_APP = "app"; //$NON-NLS-1$

	/**
	 * Manifest value for a shared library template that also builds an archive variant; see
	 * isArchiveVariantIncluded.
	 */
	private static final String PROJECT_TYPE_SHLIB = "shlib"; //$NON-NLS-1$

	/**
	 * Maps to the same SHLIB artifact as "shlib" but excludes the archive variant, and
	 * Manifest.inherit treats it as "shlib" when it picks a default base manifest.
	 */
	private static final String PROJECT_TYPE_SHLIB_ONLY = "shlib-only"; //$NON-NLS-1$

	/**
	 * Archive templates report the ARCHIVE artifact type and also include the archive variant.
	 */
	private static final String PROJECT_TYPE_ARCHIVE = "archive"; //$NON-NLS-1$

	
    /**
     * Matched case-sensitively against the text after the last dot, so "x.C" counts as C++ while
     * "x.c" does not.
     */
    private static final Set<String> CPP_EXTENSIONS = ImmutableSet.of("cc", "cpp", "cxx", "C"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

    
	///////////////////////////////////////////////////////////////////////////
	// instance fields
    ///////////////////////////////////////////////////////////////////////////

    private final IResourceAccessor resourceAccessor;

    /**
     * Holds the merged manifest; all attribute getters delegate here, so it is never null after
     * construction.
     */
    private final Manifest manifest;
    
    /**
     * Registry identifier, assigned through setID and used by isInCategory; it stays null until
     * set.
     */
    private String id;
    
    /**
     * Only assigned through setIconURL; nothing in this class derives it from the manifest.
     */
    private URL iconURL;

    
	///////////////////////////////////////////////////////////////////////////
	// constructors
    ///////////////////////////////////////////////////////////////////////////
    
    private ProjectTemplate(IResourceAccessor resourceAccessor) throws CoreException {
    	this.resourceAccessor = resourceAccessor;
    	// The manifest is read here, so the accessor's base path must already be set; each factory
    	// calls setBasePath before newInstance for this reason.
    	this.manifest = new Manifest(resourceAccessor);
    }


	///////////////////////////////////////////////////////////////////////////
	// factories
    ///////////////////////////////////////////////////////////////////////////
    
    public static ProjectTemplate newInstance(IResourceAccessor resourceAccessor) throws CoreException {
      	// Any manifest load failure surfaces here as a CoreException.
      	return new ProjectTemplate(resourceAccessor);
    }
    
    public static ProjectTemplate fromContext(String basePath) throws CoreException {
    	// The accessor is created inside this method because its initializer picks a class loader
    	// through Reflector.getCaller(2), which depends on the call stack at construction time.
    	IResourceAccessor accessor = new ContextResourceAccessor();
    	accessor.setBasePath(basePath);
    	return newInstance(accessor);
    }
    
    
    public static ProjectTemplate fromBundle(Bundle bundle, String basePath) throws CoreException {
    	// Resources resolve as bundle entries below basePath.
    	IResourceAccessor accessor = new BundleResourceAccessor(bundle);
    	accessor.setBasePath(basePath);
    	return newInstance(accessor);
    }
    
    public static ProjectTemplate fromBundle(String symbolicName, String basePath) throws CoreException {
    	// Looks up the bundle by symbolic name and delegates to the Bundle overload.
    	return fromBundle(Platform.getBundle(symbolicName), basePath);
    }
      
	public static ProjectTemplate fromFilesystem(String basePath) throws CoreException {
    	// Resources resolve as plain files below basePath.
    	IResourceAccessor accessor = new FilesystemResourceAccessor();
    	accessor.setBasePath(basePath);
    	return newInstance(accessor);
	}
    

    public URL getIconURL() {
    	return this.iconURL;
    }
    
    void setIconURL(URL iconURL) {
    	this.iconURL = iconURL;
    }
    
    public String getProjectName() {
    	// project.name is a required attribute, so a manifest without it logs an error and yields
    	// the placeholder "!project.name".
    	return manifest.getAttribute(AttributeKind.PROJECT_NAME);
    }
    
    public ArtifactType getArtifactType() {
    	// Stays null for any type other than the four known ones, and callers treat null as a
    	// makefile-only template.
    	ArtifactType result = null;
    	
    	// A manifest with no project.type gets the default "app" from AttributeKind.PROJECT_TYPE
    	// and therefore maps to EXECUTABLE.
    	final String type = manifest.getProjectType();
    	if (PROJECT_TYPE_APP.equals(type)) {
    		result = ArtifactType.EXECUTABLE;
    	} else if (PROJECT_TYPE_SHLIB.equals(type) || PROJECT_TYPE_SHLIB_ONLY.equals(type)) {
    		result = ArtifactType.SHLIB;
    	} else if (PROJECT_TYPE_ARCHIVE.equals(type)) {
    		result = ArtifactType.ARCHIVE;
    	}
    	
    	return result;
    }
    
	public boolean isArchiveVariantIncluded() {
		final String type = manifest.getProjectType();
		// "shlib-only" and "app" fall through to false, so only "shlib" and "archive" include the
		// archive variant.
		if (PROJECT_TYPE_SHLIB.equals(type) || PROJECT_TYPE_ARCHIVE.equals(type)) {
			return true;
		} else {
			return false;
		}
	}
    
   	public String getOutputNamePattern() {
		// Defaults to "{0}" when the manifest has no output.name.
		return manifest.getAttribute(AttributeKind.OUTPUT_NAME);
	}

    /**
     * is this template compatible with the given programming language
     * 
     * @param language
     * @return
     */
    public boolean isCompatibleWith(Language language) {
    	// Languages other than C and CPP are always compatible.
    	boolean result = true;
    	
		final Iterable<String> sources = getSources();
    	
    	switch (language) {
		case C:
			// C fails as soon as any source has a C++ extension; for example, sources "main.c
			// util.cpp" make C incompatible.
			result = !Iterables2.exists(sources, isCPPFile());
			break;

		case CPP:
    		// An empty source list counts as compatible with C++; otherwise at least one C++
    		// source is required, so "main.c util.cpp" passes and "main.c" alone fails.
    		result = Iterables.isEmpty(sources) || Iterables2.exists(sources, isCPPFile());
			break;

		default:
			break;
		}
    	
    	return result;
    }

    /**
     * is this template compatible with the given build style
     * 
     * @param style
     * @return
     */
    public boolean isCompatibleWith(BuildStyle style) {
    	// if there is no artifact type, then it's only suitable for the makefile style
    	if (getArtifactType() == null && style != BuildStyle.MAKEFILE) {
    		// A null artifact type comes from an unknown project.type, such as a value other than
    		// app, shlib, shlib-only or archive.
    		return false;
    	} else {
    		return true;
    	}
    }
   
    private Predicate<String> isCPPFile() {
    	return new Predicate<String>() {
    		public boolean apply(String input) {
    			// Requiring dot > 0 means a name that starts with its only dot, such as ".cpp",
    			// has no extension and is not counted as C++.
    			final int dot = input.lastIndexOf('.');
    			// The extension is taken from the whole string, so "dir/x.cxx" gives "cxx", while
    			// a path with no dot in its last part can still pick up text from a dotted
    			// directory name.
    			final String ext = dot > 0 ? input.substring(dot+1) : null;
    			if (ext != null && CPP_EXTENSIONS.contains(ext)) {
    				return true;
    			} else {
    				return false;
    			}
    		};
    	};
    }

    public String getName() {
    	// template.name is required; if it is missing, the name becomes "!template.name" and an
    	// error is logged.
    	return manifest.getAttribute(AttributeKind.TEMPLATE_NAME);
    }
    
    public String getDescription() {
    	// template.description is also required and yields "!template.description" when missing.
    	return manifest.getAttribute(AttributeKind.TEMPLATE_DESCRIPTION);
    }
    
    public String getLibsComment() {
    	// Reads the optional key "desc.libs", which defaults to an empty string, whereas
    	// getLibnames reads the list under "libs".
    	return manifest.getAttribute(AttributeKind.LIBS.description());
    }
    
    public Iterable<String> getLibnames() {
    	// libs is a STRING_LIST, so it is split on commas, semicolons and whitespace, and a
    	// missing value gives an empty list.
    	return manifest.getMultivaluedAttribute(AttributeKind.LIBS);
    }
        
    public String getCompilerFlagsComment() {
    	return manifest.getAttribute(AttributeKind.COMPILER_FLAGS.description());
    }
        
    public Iterable<String> getCompilerFlags() {
    	// Compiler flags are a MACRO kind and are tokenized the makefile way by
    	// MakeStringTokenizer instead of being split on separators.
    	return manifest.getMultivaluedAttribute(AttributeKind.COMPILER_FLAGS);
    }
       
    public String getLinkerFlagsComment() {
    	return manifest.getAttribute(AttributeKind.LINKER_FLAGS.description());
    }
       
    public Iterable<String> getLinkerFlags() {
    	// Linker flags are tokenized the same way as the compiler flags.
    	return manifest.getMultivaluedAttribute(AttributeKind.LINKER_FLAGS);
    }
        
    public String getIncludePathsComment() {
    	return manifest.getAttribute(AttributeKind.INCLUDE_PATHS.description());
    }
        
    public Iterable<String> getIncludePaths() {
    	// Include paths are split on commas, semicolons and whitespace, so a single path can't
    	// contain any of those characters.
    	return manifest.getMultivaluedAttribute(AttributeKind.INCLUDE_PATHS);
    }
              
    public String getLibraryPathsComment() {
    	return manifest.getAttribute(AttributeKind.LIBRARY_PATHS.description());
    }
           
	public Iterable<String> getLibraryPaths() {
    	return manifest.getMultivaluedAttribute(AttributeKind.LIBRARY_PATHS);
    }

    /**
     * Source files; they are created as text files with their variables substituted.
     * See: TemplateFile
     */
	public Iterable<String> getSources() {
    	// List kinds are optional with an empty default, so a template with no sources gives an
    	// empty iterable rather than an error.
    	return manifest.getMultivaluedAttribute(AttributeKind.SOURCES);
    }
 
    
	/**
	 * A resource file that will have macros swapped out when created
	 * @return
	 */
    public Iterable<String> getTextResources() {
    	// These are written into the project root through createTextFile, with the values map
    	// applied.
    	return manifest.getMultivaluedAttribute(AttributeKind.TEXT_RESOURCES);
    }
    
	/**
     * A resource file that should be blindly copied out to the project
     * 
     * @return 
     */
    public Iterable<String> getResources() {
    	// These are copied byte for byte into the project root and are also registered as
    	// descriptor assets in createResourceAssets.
    	return manifest.getMultivaluedAttribute(AttributeKind.RESOURCES);
    }
    
    public Iterable<String> getReadmes() {
    	// Readmes are copied unchanged into the project root, in the same way as the plain
    	// resources.
    	return manifest.getMultivaluedAttribute(AttributeKind.READMES);
    }

    public IFile getDestination(IContainer container, String sourceFile) {
    	// Only the last path segment is kept, so "src/main.c" is looked up as "main.c".
    	final String filename = new Path(sourceFile).lastSegment();
		String dest = manifest.getAttribute(AttributeKind.path(filename));
		if (StringUtil.isBlank(dest)) {
			// Without an override, the file lands directly in the container under its own name,
			// and the source's directories are dropped.
			dest = filename;
		}
		
		return container.getFile(new Path(dest));
	}
   
	public Iterable<String> getProjectNatures() {
		// Nature identifiers come back split on commas, semicolons and whitespace.
		return manifest.getMultivaluedAttribute(AttributeKind.PROJECT_NATURE);
	}
	
    public String getOpenFile() {
    	// Optional attribute; it yields an empty string when absent.
    	return manifest.getAttribute(AttributeKind.OPEN_FILE);
    }
    
    /**
     * Get the initial window orientation.
     * 
     * @return the orientation, or null if the artifact is not an Executable
     */
	public ProxyOrientKind getOrientation() {
		ProxyOrientKind result = null;
		
		// Only executables carry an initial window orientation; other artifact types return null
		// without reading the attribute.
		if (getArtifactType() == ArtifactType.EXECUTABLE) {
			final String orientation = manifest.getAttribute(AttributeKind.ORIENTATION);
			if (orientation != null) {
		    	if (orientation.equals("auto")) {
		    		// "auto" is passed to ProxyOrientKind as a null orientation with the flag set
		    		// to true.
		    		result = ProxyOrientKind.get(null, true);
		    	} else {
		    		// Any other value is mapped through OrientationKind.get by its literal and
		    		// combined with the flag set to false.
		    		result = ProxyOrientKind.get(OrientationKind.get(orientation), false);
		    	}
			}
		}

		return result;
	}

    public String getIcon() {
		// When the icon is blank, createResourceAssets falls back to a default icon.png.
		return manifest.getAttribute(AttributeKind.ICON);
	}
    
    public String getLandscapeSplashscreen() {
		// Both splash screen attributes are optional, and createResourceAssets skips any one that
		// is blank.
		return manifest.getAttribute(AttributeKind.SPLASH_LANDSCAPE);
	}
    
    public String getPortraitSplashscreen() {
		return manifest.getAttribute(AttributeKind.SPLASH_PORTRAIT);
	}
    
    public Iterable<String> getActions() {
    	// Each identifier listed here becomes one Action in the app descriptor.
    	return manifest.getMultivaluedAttribute(AttributeKind.ACTIONS);
    }
    
	///////////////////////////////////////////////////////////////////////////
	// I/O methods
    ///////////////////////////////////////////////////////////////////////////
    
    private InputStream getResource(String path) throws CoreException {
        try {
            // The bundle and file system accessors return null for a missing resource instead of
            // throwing, so only real I/O failures reach the catch below.
            return this.resourceAccessor.getResource(path);
        } catch (IOException e) {
        	throw new CoreException(BBTCorePlugin.status(IStatus.ERROR,
        			NLS.bind("Failed to load resource \"{0}\".", path), //$NON-NLS-1$
        			e));
        }
    }
    
    private URL getResourceURL(String path) throws CoreException {
        try {
            // Rewraps accessor I/O errors as a CoreException that names the path, in the same way
            // as getResource.
            return this.resourceAccessor.getResourceURL(path);
        } catch (IOException e) {
        	throw new CoreException(BBTCorePlugin.status(IStatus.ERROR,
        			NLS.bind("Failed to load resource \"{0}\".", path), e)); //$NON-NLS-1$
        }
    }

	public Map<String, IFile> createFiles(IProject project, IContainer sourceContainer, 
			BlackBerryTabletXML bbtXML, Map<String, String> values, 
			IProgressMonitor pmon) throws CoreException {
		// Creates every file kind by passing a predicate that accepts all of them.
		return createFiles(project, sourceContainer, bbtXML, 
				values, Predicates.<AttributeKind>alwaysTrue(), pmon);
	}
    
    Map<String, IFile> createFiles(IProject project, IContainer sourceContainer, 
    		BlackBerryTabletXML bbtXML, Map<String, String> values, 
    		Predicate<? super AttributeKind> fileKindPredicate,
    		IProgressMonitor pmon) throws CoreException {
    	// A null predicate is treated as accepting every file kind.
    	if (fileKindPredicate == null) {
    		fileKindPredicate = Predicates.alwaysTrue();
    	}
    	
    	// Maps each manifest path to the workspace file created for it; if the same path is listed
    	// in two groups, the group processed later replaces the earlier entry.
    	final Map<String, IFile> fileMappings = new HashMap<String, IFile>();
    	
		// Snapshots each list so that its size can be counted for the progress total before any
		// file is written.
		final List<String> sources = ImmutableList.copyOf(getSources());
		final List<String> textResources = ImmutableList.copyOf(getTextResources());
		final List<String> resources = ImmutableList.copyOf(getResources());
		final List<String> readmes = ImmutableList.copyOf(getReadmes());
		
		// One unit per listed file plus one for the descriptor assets; for example, 2 sources, 1
		// text resource and 1 readme give 5 units, and units for groups the predicate skips are
		// never consumed.
		final SubMonitor monitor = SubMonitor.convert(pmon, 
				sources.size() + 
				textResources.size() + 
				resources.size() + 
				readmes.size() + 1);
		
    	try {
    		if (fileKindPredicate.apply(AttributeKind.SOURCES)) {
    			for (String next : sources) {
    				// Sources go into sourceContainer, while the other groups below go into the
    				// project root.
    				fileMappings.put(next, createTextFile(sourceContainer, next, values, monitor.newChild(1)));
    			}
    		}   	
    		
    		if (fileKindPredicate.apply(AttributeKind.TEXT_RESOURCES)) {
    			for (String next : textResources) {
    				// Text resources go through variable substitution in createTextFile, unlike
    				// readmes and plain resources.
    				fileMappings.put(next, createTextFile(project, next, values, monitor.newChild(1)));
    			}
    		}
    		    		
    		if (fileKindPredicate.apply(AttributeKind.READMES)) {
    			for (String next : readmes) {
    				// Readmes are copied unchanged; createFile overwrites a file that already
    				// exists.
    				fileMappings.put(next, createFile(project, next, monitor.newChild(1)));
    			}
    		}
    		
    		if (fileKindPredicate.apply(AttributeKind.RESOURCES)) {
    			for (String next : resources) {
    				// Plain resources are also copied unchanged and overwrite any existing file.
    				fileMappings.put(next, createFile(project, next, monitor.newChild(1)));
    			}
    		}
    		
    		// add the app descriptor file and its assets
    		if (bbtXML != null) {
    			// The descriptor file is keyed by its simple name; createResourceAssets only edits
    			// the model returned by getModel and does not write the file.
    			fileMappings.put(bbtXML.getFile().getName(), bbtXML.getFile());
    			// Runs after the resources have been copied, since it adds an asset for each
    			// destination computed from the same resource list.
    			createResourceAssets(bbtXML, monitor.newChild(1));
    		}
    	} catch (Exception e) {
    		// Any failure, including a CoreException from a single file, is rewrapped into a
    		// single CoreException for the whole operation.
    		throw new CoreException(BBTCorePlugin.status(IStatus.ERROR, "Failed to create project contents.", e));
    	}

    	return fileMappings;
    }
    
    private void ensureContainer(IResource resource) throws CoreException {
    	// Recurses on the parent before creating it, so missing folders are created from the top
    	// down.
    	final IContainer parent = resource.getParent();
    	if (!parent.exists()) {
    		if (parent instanceof IFolder) {
    			ensureContainer(parent);
        		((IFolder)parent).create(true, true, null);
    		} else {
            	// A missing parent that is not a folder, such as the project itself, can't be
            	// created here and fails instead.
            	throw new CoreException(BBTCorePlugin.status(IStatus.ERROR, 
            			NLS.bind("Project or workspace does not exist: {0}", parent.getFullPath()),
        				null));
        	}
    	}
    }
    
    private IFile createFile(IContainer container, String sourceFile, IProgressMonitor monitor) throws CoreException {
    	IFile file = getDestination(container, sourceFile);
    	if (!file.exists()) {
    		ensureContainer(file);
    		// A new file gets its parent folders first; an existing file has its contents
    		// replaced, with force and history both set to true.
    		file.create(getResource(sourceFile), true, monitor);
    	} else {
    		file.setContents(getResource(sourceFile), true, true, monitor);
    	}
    	return file;
    }

    private IFile createFile(IContainer container, String sourceFile,
    		URL fromURL, IProgressMonitor monitor) throws CoreException {
    	// Used for the default icon, which comes from a URL rather than from the template's
    	// resources.
    	IFile file = getDestination(container, sourceFile);
    	if (!file.exists()) {
    		ensureContainer(file);
    		try {
				// Only a new file is filled from fromURL; the branch below refreshes an existing
				// file from the template resource named sourceFile.
				file.create(fromURL.openStream(), true, monitor);
			} catch (IOException e) {
				throw new CoreException(BBTCorePlugin.status(
						IStatus.ERROR, "Failed to open URL.", e)); //$NON-NLS-1$
			}
    	} else {
    		file.setContents(getResource(sourceFile), true, true, monitor);
    	}
    	return file;
    }
    
    private IFile createTextFile(IContainer container, String sourceFile, 
    		Map<String, String> values, IProgressMonitor monitor) throws CoreException {
		// The content comes from the resource URL rather than a stream, because TemplateFile reads
		// the template itself and substitutes the values map into it.
		final IFile file = getDestination(container, sourceFile);
    	// Parents are created here, because TemplateFile is only given the project and a
    	// project-relative path.
    	ensureContainer(file);
     	
     	TemplateFile<IFile> template = TemplateFile.createWorkspaceFile(
     			container.getProject(), file.getProjectRelativePath(),
     			getResourceURL(sourceFile)).withVariables(values)
     				.withOverwritePredicate(Predicates.alwaysFalse());
     	template.createFile();
    	
    	return file;
    }
     
    private void createResourceAssets(BlackBerryTabletXML bbtXML, 
    		IProgressMonitor monitor) throws CoreException {
    	
    	final IProject project = bbtXML.getProject();
    	// The model is edited in place, and the cast assumes the descriptor model is an
    	// AppDescriptor.
    	final AppDescriptor app = (AppDescriptor) bbtXML.getModel();
    	
        String icon = getIcon();
        final IFile iconFile;
        if (!StringUtil.isBlank(icon)) {
            // A template icon is copied from the template's resources through any path override.
            iconFile = createFile(project, icon, new NullProgressMonitor());
        } else {
           	// Without a template icon, the file is named icon.png, so a "path.icon.png" override
           	// still applies, and the content comes from getDefaultIcon.
           	icon = "icon.png";  //$NON-NLS-1$
            final URL defaultIcon = getDefaultIcon();
            iconFile = createFile(project, icon, defaultIcon, new NullProgressMonitor());
        }
        // The asset's source is the icon's project-relative path and its target is the bare file
        // name, so an icon under "res/img/a.png" is packaged as "a.png".
        Asset asset = addAsset(app, iconFile.getProjectRelativePath().toString(),
        		new Path(icon).lastSegment());
        if (app.getIconList() == null) {
            app.setIconList(AppDescriptorFactory.eINSTANCE.createIconList());     
        } else {
        	// Existing icon images are cleared so that the descriptor lists only this template's
        	// icon, while splash screens are appended without clearing.
        	app.getIconList().getImages().clear();
        }
        // The image refers to the asset's target path, which may belong to an earlier asset with
        // the same target that addAsset returned.
        app.getIconList().addImage(null, asset.getTargetPath());
        
        final String landSplash = getLandscapeSplashscreen();
        if (!StringUtil.isBlank(landSplash)) {
            final IFile landFile = createFile(project, landSplash, new NullProgressMonitor());
            // Splash screens follow the same pattern as the icon: copy the file, add an asset
            // targeted at its file name, and then register that target path.
            asset = addAsset(app, landFile.getProjectRelativePath().toString(),
            		new Path(landSplash).lastSegment());
            addSplashScreen(app, asset.getTargetPath());
        }
        final String portSplash = getPortraitSplashscreen();
        if (!StringUtil.isBlank(portSplash)) {
            final IFile portFile = createFile(project, portSplash, new NullProgressMonitor());
            asset = addAsset(app, portFile.getProjectRelativePath().toString(),
            		new Path(portSplash).lastSegment());
            addSplashScreen(app, asset.getTargetPath());
        }

		// Resource assets keep the full project-relative path as their target, unlike the icon and
		// splash screens, which use only the file name.
		for (String next : getResources()) {
			final String dest = getDestination(project, next).getProjectRelativePath().toString();
			addAsset(app, dest, dest);
		}
		
		for (String next : getActions()) {
			// Actions are appended without checking for duplicates, so an identifier listed twice
			// produces two actions.
			addAction(app, next);
		}
		
		ProxyOrientKind orientation = getOrientation();
		if (orientation != null) {
			// The orientation is applied to the initial window returned by
			// AppDescriptorUtil.demandInitialWindow.
			final InitialWindow initWin = AppDescriptorUtil.demandInitialWindow(app);
			
			orientation.apply(initWin);
		}
		
        // Consumes the single unit that createFiles reserved for the descriptor work.
        monitor.worked(1);
    }
   
    private static void addSplashScreen(AppDescriptor app, String path) {
    	if (app.getSplashScreenList() == null) {
    		app.setSplashScreenList(AppDescriptorFactory.eINSTANCE.createSplashScreenList());
    	}
    	
    	app.getSplashScreenList().addImage(null, path);
    }

    private URL getDefaultIcon() {
    	URL result = null;
    	
		// The icon shipped with the host SDK is tried first, and it must be an existing, readable
		// regular file.
		final File fromSDK = QNXIdePlugin.getQnxHostPath(null).
				append("usr/samples/icons/blackberry-tablet-default-icon.png").toFile();
    	if (fromSDK.exists() && fromSDK.isFile() && fromSDK.canRead()) {
    		try {
				result = fromSDK.toURI().toURL();
			} catch (MalformedURLException dontCare) {}
    	}
    	
    	if (result == null) {
    		// Falls back to the icon bundled with the core plugin; if neither is present, the
    		// result is null, since FileLocator.find returns null for a missing entry.
    		result = FileLocator.find(BBTCorePlugin.getInstance().getBundle(), 
    				new Path("templates/project/icons/icon.png"), null); //$NON-NLS-1$
    	}
    	
    	return result;
    }
    
    /**
     * Add an asset from the given source path, to an asset of the same name in the
     * application resource directory (i.e top-level directory of the application)
     * 
     * @param app writable pointer to the application model
     * @param sourcePath path to the source asset in the workspace (i.e project-relative)
     * @return the created/added asset
     */
    private Asset addAsset(AppDescriptor app, String sourcePath) {
        // Targets the last segment of the source, so "assets/img/a.png" becomes "a.png" at the top
        // of the package.
        return addAsset(app, sourcePath, new Path(sourcePath).lastSegment());
    }
    
    /**
     * Add an asset from the given source path, to the given target path in the
     * application resource directory (i.e top-level directory of the application)
     * 
     * @param app writable pointer to the application model
     * @param sourcePath path to the source asset in the workspace (i.e project-relative)
     * @param targetPath path for the asset to be, relative to the itemized resources directory
     * @return the created/added asset
     */
    private Asset addAsset(AppDescriptor app, String sourcePath, String targetPath) {
        // The new asset is built before the duplicate check so that its target path can be
        // compared in the same way a stored asset's would be.
        final Asset result = AppDescriptorFactory.eINSTANCE.createAsset();
        result.setSourcePath(sourcePath);
        result.setTargetPath(targetPath);
        
        // if there is already an asset with the same target path, don't add another
		for (Asset next : app.getAssets()) {
        	// If a matching asset is found, it is returned unchanged, and its source path is not
        	// updated to the new one.
        	if (Objects.equal(next.getTargetPath(), result.getTargetPath()))  {
        		return next;
        	}
		}
        
        // Adds the asset only if an equal one is not already in the list.
        if (!app.getAssets().contains(result)) {
        	app.getAssets().add(result);
        }
        
        return result;
    }
    
    private Action addAction(AppDescriptor app, String actionID) {
    	// Creates one Action per call with only its id set.
    	final Action result = AppDescriptorFactory.eINSTANCE.createAction();
    	result.setId(actionID);
    	app.getActions().add(result);
    	return result;
    }
   
	///////////////////////////////////////////////////////////////////////////
	// accessors
    ///////////////////////////////////////////////////////////////////////////

    String getID() {
		return id;
	}

	void setID(String id) {
		this.id = id;
	}
	
	public boolean isInCategory(String categoryID) {
		// Membership is looked up in the registry's category multimap under this template's id, so
		// it is false while the id is unset unless the registry has entries under a null key.
		return ProjectTemplateRegistry.INSTANCE.getTemplateCategories().
			containsEntry(getID(), categoryID);
	}
	
	Manifest getManifest() {
		// Lets code in the same package read the merged manifest directly.
		return manifest;
	}

	
	///////////////////////////////////////////////////////////////////////////
	// inner types
    ///////////////////////////////////////////////////////////////////////////

	public static interface IResourceAccessor {
        /**
         * Implementations resolve names relative to this base path.
         */
        String getBasePath();
        
        void setBasePath( String val );
        
        /**
         * The accessors in this class return null for a missing resource instead of throwing.
         */
        InputStream getResource( String name ) throws IOException;
        
        URL getResourceURL( String name ) throws IOException;
    }

	
    public static abstract class AbstractResourceAccessor implements IResourceAccessor {
        private String basePath;
        
        public String getBasePath() {
            // Holds the normalized base path, which ends with "/" unless it is null.
            return this.basePath;
        }
        
        public void setBasePath(String basePath) {
            // A trailing slash is added so that resolvePath can concatenate; for example,
            // "templates/foo" becomes "templates/foo/".
            if (basePath != null && !basePath.endsWith("/")) { //$NON-NLS-1$
                basePath = basePath + "/"; //$NON-NLS-1$
            }
            this.basePath = basePath;
        }
        
        protected String resolvePath(String name) {
            // A leading slash on the name is dropped, so base "templates/foo/" and name
            // "/src/main.c" resolve to "templates/foo/src/main.c"; with a null base, the name is
            // used unchanged.
            return this.basePath == null ? name : 
            	this.basePath + (name.startsWith("/") ? name.substring(1) : name); //$NON-NLS-1$
        }
    }
    
    static final class BundleResourceAccessor extends AbstractResourceAccessor {
        private final Bundle hostBundle;

        BundleResourceAccessor(Bundle hostBundle) {
            this.hostBundle = hostBundle;
        }
        
        public URL getResourceURL( String name ) throws IOException {
        	// Bundle.getEntry returns null for a missing entry, and getResource passes that null
        	// on.
        	return this.hostBundle.getEntry(resolvePath(name));
        }
        
        public InputStream getResource( String name ) throws IOException {
        	URL result = this.getResourceURL(name);
            // Returns null rather than throwing when the entry is missing.
            return result == null ? null : result.openStream();
        }
    }
    
    static final class ContextResourceAccessor extends AbstractResourceAccessor {
    	private final ClassLoader loader;
    	
    	{
    		// Runs during construction, so the class loader belongs to whichever class Reflector
    		// reports two frames up at that point.
    		Class<?> caller = new Reflector().getCaller( 2 );
    		loader = caller.getClassLoader();
    	}
    	    	
        public InputStream getResource( String name ) throws IOException {
            // The class loader returns null for a missing resource.
            return this.loader.getResourceAsStream(resolvePath(name));
        }
        
        public URL getResourceURL( String name ) throws IOException {
        	return this.loader.getResource(resolvePath(name));
        }
    }
    
    static final class FilesystemResourceAccessor extends AbstractResourceAccessor {
 
        public InputStream getResource( String name ) throws IOException {
            final File file = new File(resolvePath(name));
            // Returns null unless the path names an existing, readable regular file.
            return file.exists() && file.isFile() && file.canRead() ? new FileInputStream( file ) : null;
        }
        
        public URL getResourceURL( String name ) throws IOException {
        	// Always builds a file URL, even when no file exists at the path.
        	return new File(resolvePath(name)).toURI().toURL();
        }
    }
    
    
    /**
     * STRING holds one value; STRING_LIST and MACRO hold lists, and MACRO lists are tokenized the
     * makefile way.
     */
    enum AttributeTypeKind {
    	STRING, STRING_LIST, MACRO;
    	
    	public boolean isMultivalued() {
    		// Only STRING is single-valued.
    		return this != STRING ? true : false;
    	}
    	
    	public boolean isMacro() {
    		// Only MACRO selects makefile tokenization in getMultivaluedAttribute.
    		return this == MACRO ? true : false;
    	}
    }
    
    /**
     * A typesafe set of manifest keys; the constants declared here register themselves in
     * instances by key so that forKey can find them.
     */
    static final class AttributeKind {
    	/**
    	 * Mutable only while the class initializes, and then replaced by an immutable copy.
    	 */
    	private static Map<String, AttributeKind> instances = Maps.newHashMap();

    	/**
    	 * Optional with the default "app", so a manifest without a type is treated as an
    	 * application template.
    	 */
    	public static final AttributeKind PROJECT_TYPE = new AttributeKind("project.type", PROJECT_TYPE_APP); //$NON-NLS-1$

    	/**
    	 * The one-argument constructor makes a required STRING kind.
    	 */
    	public static final AttributeKind PROJECT_NAME = new AttributeKind("project.name"); //$NON-NLS-1$
    	
    	public static final AttributeKind PROJECT_NATURE = new AttributeKind("project.nature", AttributeTypeKind.STRING_LIST); //$NON-NLS-1$
    	
    	/**
    	 * Optional, defaulting to the pattern "{0}".
    	 */
    	public static final AttributeKind OUTPUT_NAME = new AttributeKind("output.name", "{0}"); //$NON-NLS-1$ //$NON-NLS-2$ 
    	
    	public static final AttributeKind TEMPLATE_NAME = new AttributeKind("template.name"); //$NON-NLS-1$

    	public static final AttributeKind TEMPLATE_DESCRIPTION = new AttributeKind("template.description"); //$NON-NLS-1$

    	public static final AttributeKind LIBS = new AttributeKind("libs", AttributeTypeKind.STRING_LIST); //$NON-NLS-1$
    	
    	public static final AttributeKind COMPILER_FLAGS = new AttributeKind("flags.compiler", AttributeTypeKind.MACRO); //$NON-NLS-1$

    	public static final AttributeKind LINKER_FLAGS = new AttributeKind("flags.linker", AttributeTypeKind.MACRO); //$NON-NLS-1$
    	
    	public static final AttributeKind INCLUDE_PATHS = new AttributeKind("paths.include", AttributeTypeKind.STRING_LIST); //$NON-NLS-1$
    	
    	public static final AttributeKind LIBRARY_PATHS = new AttributeKind("paths.library", AttributeTypeKind.STRING_LIST); //$NON-NLS-1$
    	
    	public static final AttributeKind SOURCES = new AttributeKind("sources", AttributeTypeKind.STRING_LIST); //$NON-NLS-1$
    	
    	public static final AttributeKind RESOURCES = new AttributeKind("resources", AttributeTypeKind.STRING_LIST); //$NON-NLS-1$
    	
    	public static final AttributeKind TEXT_RESOURCES = new AttributeKind("resources.text", AttributeTypeKind.STRING_LIST); //$NON-NLS-1$
    	
    	public static final AttributeKind READMES = new AttributeKind("readmes", AttributeTypeKind.STRING_LIST); //$NON-NLS-1$
    	
    	/**
    	 * The boolean constructor makes an optional STRING kind that defaults to an empty string.
    	 */
    	public static final AttributeKind OPEN_FILE = new AttributeKind("open.file", true); //$NON-NLS-1$
    	
    	public static final AttributeKind ICON = new AttributeKind("icon", true); //$NON-NLS-1$
    	
    	public static final AttributeKind SPLASH_LANDSCAPE = new AttributeKind("splashcreen.landscape", true); //$NON-NLS-1$
    	
    	public static final AttributeKind SPLASH_PORTRAIT = new AttributeKind("splashcreen.portrait", true); //$NON-NLS-1$
    	
    	public static final AttributeKind ORIENTATION = new AttributeKind("orientation", true); //$NON-NLS-1$
    	
    	public static final AttributeKind ACTIONS = new AttributeKind("actions", AttributeTypeKind.STRING_LIST); //$NON-NLS-1$
    	
    	/**
    	 * Names the base templates to merge in; Manifest removes this key once it has processed
    	 * it.
    	 */
    	public static final AttributeKind INHERIT = new AttributeKind("inherit", AttributeTypeKind.STRING_LIST); //$NON-NLS-1$
    	
    	static { instances = ImmutableMap.copyOf(instances); frozen = true; }
    	
        /**
         * The value shape, which decides how getMultivaluedAttribute splits the raw string.
         */
        private final AttributeTypeKind type;

    	private final String key;
        
    	/**
    	 * Optional kinds fall back to defaultValue when blank, while required ones log an error
    	 * and return "!" plus the key.
    	 */
    	private final boolean optional;
        
    	/**
    	 * The fallback for optional kinds; it is an empty string unless a default is given.
    	 */
    	private final String defaultValue;
        
    	/**
    	 * Created lazily by description() and cached per kind.
    	 */
    	private AttributeKind description;

		/**
		 * Has no initializer and is declared after the static block, so the true set there
		 * remains; constants built before the block see false and register, and kinds created
		 * later do not.
		 */
		private static boolean frozen;

        private AttributeKind(final String key) {
            this(key, AttributeTypeKind.STRING);
        }

        private AttributeKind(final String key, AttributeTypeKind type) {
            // List kinds become optional, so a missing list yields an empty default rather than an
            // error.
            this(key, type, type.isMultivalued());
        }
        
        private AttributeKind(final String key, boolean optional) {
            this(key, AttributeTypeKind.STRING, optional);
        }
        
        private AttributeKind(final String key, final String defaultValue) {
            this(key, AttributeTypeKind.STRING, defaultValue);
        }
        
        private AttributeKind(final String key, final AttributeTypeKind type, boolean optional) {
            // With no default given, the default value is an empty string.
            this(key, type, optional, ""); //$NON-NLS-1$
        }
        
        private AttributeKind(final String key, final AttributeTypeKind type, final String defaultValue) {
            // Supplying a default value makes the kind optional.
            this(key, type, true, defaultValue);
        }
        
        private AttributeKind(final String key, final AttributeTypeKind type, final boolean optional, final String defaultValue) {
            this.type = type;
            this.key = key;
            this.optional = optional;
            this.defaultValue = defaultValue;
    		// Guards the put, because after freezing, instances is an immutable map.
    		if (!frozen)
    			instances.put(key, this);
        }
                
        public String key() {
            return this.key;
        }

        public AttributeTypeKind type() {
            return this.type;
        }

        public boolean isOptional() {
            return this.optional;
        }
        
        public String defaultValue() {
            return this.defaultValue;
        }
        
        public AttributeKind description() {
        	if (this.description == null) {
        		// The description kind has the key "desc." plus this key, is optional, and is not
        		// registered in instances.
        		this.description = new AttributeKind("desc." + key, true); //$NON-NLS-1$
        	}
        	return this.description;
        }

        public boolean isMultivalued() {
        	return type.isMultivalued();
        }
        
        public boolean isMacro() {
        	return type.isMacro();
        }
        
        public static AttributeKind forKey(String key) {
        	AttributeKind result = instances.get(key);
        	// Keys such as "desc.libs" are resolved by stripping the five-character prefix,
        	// looking up "libs", and returning its cached description; the result is null if
        	// description() has not been called on that kind yet.
        	if (result == null && key.startsWith("desc.")) { //$NON-NLS-1$
        		key = key.substring(5);
            	result = instances.get(key);
            	result = result != null ? result.description : null;
        	}
        	return result; 
        }
       
        public static AttributeKind path(String sourceFileName) {
        	// A new, unregistered optional kind is built for each call; for "main.c" the key is
        	// "path.main.c".
        	return new AttributeKind("path." + sourceFileName, true); //$NON-NLS-1$
        }
        
        public static boolean isMultivalued(String key) {
        	final AttributeKind attr = AttributeKind.forKey(key);
        	// Unknown or unregistered keys, such as "path.main.c", count as single-valued.
        	if (attr != null && attr.isMultivalued()) {
        		return true;
        	} else {
        		return false;
        	}
        }
    }

    /**
     * Wraps the template's properties after base manifests have been merged into them.
     */
    static final class Manifest {
    	private final Properties resources;
    	
    	
    	Manifest(IResourceAccessor resourceAccessor) throws CoreException {
    		InputStream input = null;
   			try {
    			try {
        			// Failures of this first attempt are ignored so that the plain
        			// "manifest.properties" name can be tried next.
        			input = resourceAccessor.getResource(".manifest.properties"); //$NON-NLS-1$
        		} catch (Exception ex) {}
    			if (input == null) {
        			try {
        				input = resourceAccessor.getResource("manifest.properties"); //$NON-NLS-1$
        			} catch (Exception ex) {}
    			}
    			if (input == null) {
    				// If neither name can be read, the load fails with a FileNotFoundException,
    				// which is rewrapped below as a CoreException.
    				throw new FileNotFoundException(".manifest.properties"); //$NON-NLS-1$
    			}
    			
				try {
	    			resources = new Properties();
		        	resources.load(input);
	    			
		        	// Merges base manifests after the template's own keys are loaded, so the
		        	// template's values take precedence.
		        	inherit(true);
				} finally {
		    		input.close();
		    	}
	    	} catch (IOException ex) {
	    		throw new CoreException(BBTCorePlugin.status(IStatus.ERROR, 
	    				"Could not load project template manifest.", ex));  //$NON-NLS-1$
	    	}
    	}
    	
    	private void inherit(boolean isLeaf) throws IOException {
    		// Reads the inherit list of the manifest level being processed.
    		Iterable<String> baseTemplates = getMultivaluedAttribute(AttributeKind.INHERIT);
    		// Only the template's own manifest gets an implicit base; it is named after the
    		// project type, with "shlib-only" using "shlib", so a template of type "archive"
    		// inherits "archive".
    		if (isLeaf && Iterables.isEmpty(baseTemplates)) {
    			String baseType = getProjectType();
    			if (PROJECT_TYPE_SHLIB_ONLY.equals(baseType)) {
    				baseType = PROJECT_TYPE_SHLIB;
    			}
    			baseTemplates = Collections.singletonList(baseType);
    		}
    		// The key is removed before recursing, so the next base's own inherit value is copied
    		// in fresh instead of being appended to this list; otherwise the same names would be
    		// processed again.
    		deleteAttribute(AttributeKind.INHERIT);
    		
    		for (String next : baseTemplates) {
    			// Processes each base in list order, and each base recurses into its own bases
    			// before the next one starts.
    			inherit(next);
    		}
    	}
    	
    	private void inherit(String template) throws IOException {
			final Bundle hostBundle = BBTCorePlugin.getInstance().getBundle();
			// Base manifests are looked up only in the core plugin bundle at
			// "templates/project/<name>/manifest.properties", and a missing entry is skipped.
			final URL baseManifest = hostBundle.getEntry(String.format("templates/project/%s/manifest.properties", template));  //$NON-NLS-1$
			
			InputStream input = null;
			try {
				if (baseManifest != null) {
					input = baseManifest.openStream();
					
					Properties base = new Properties();
					base.load(input);
					
					for (Object nextObject : base.keySet()) {
						String next = (String) nextObject;
						final String inherited = base.getProperty(next);
						// Blank base values are ignored and never override or add to anything.
						if (StringUtil.isNonBlank(inherited)) {
							if (AttributeKind.isMultivalued(next) && this.resources.containsKey(next)) {
								// Lists defined at both levels are combined with the base values
								// first, so base "sources=a.c" and template "sources=b.c" become
								// "a.c b.c".
								this.resources.put(next, (inherited + ' ' + this.resources.getProperty(next)).trim());
							} else if (!this.resources.containsKey(nextObject)) {
								// For single-valued keys, the value already present wins, and the
								// base value is copied in only when the key is absent.
								this.resources.put(next, inherited);
							}
						}
					}
				}
			} finally {
				if (input != null) {
					input.close();
				}
			}
			
			// Continues with the inherit list copied from this base; when that list is empty, the
			// recursion stops, because isLeaf is false.
			inherit(false);
    	}
    	
    	String getProjectType() {
         	// Never blank, because project.type has the default "app".
         	return getAttribute(AttributeKind.PROJECT_TYPE);
        }
        
    	public String getAttribute(AttributeKind kind) {
    		if (kind == null) {
        		// A null kind is a programming error and is rejected up front.
        		throw new IllegalArgumentException("kind"); //$NON-NLS-1$
    		}
       		
    		String result;
    		try {
    			result = this.resources.getProperty(kind.key());
    			// Blank values are normalized to an empty string so that a single check below
    			// handles both missing and blank values.
    			if (StringUtil.isBlank(result))
    				result = ""; //$NON-NLS-1$
    		} catch (MissingResourceException ex) {
    			result = ""; //$NON-NLS-1$
    		} 
    		
    		if (StringUtil.isBlank(result)) {
    			if (kind.isOptional()) {
    				result = kind.defaultValue();
    			} else {
    				BBTCorePlugin.error("Missing attribute for project template: " + kind.key(), null); //$NON-NLS-1$
    				// Required attributes don't throw; the error is logged and a visible
    				// placeholder is returned, for example "!template.name".
    				result = "!" + kind.key(); //$NON-NLS-1$
    			}
    		}
    		
    		return result;
    	}
    	
    	public Iterable<String> getMultivaluedAttribute(AttributeKind kind) {
    		final String stringValue = getAttribute(kind);

    		Iterable<String> result;
    		// A blank value gives an empty list, which happens for every list kind not present in
    		// the manifest.
    		if (StringUtil.isBlank(stringValue)) {
    			result = Collections.emptyList();
    		} else if (kind.isMacro()) {
    			MakeStringTokenizer tokens = MakeStringTokenizer.on(stringValue).makefileDefaults();
    			// The makefile tokenizer's tokens are copied into a new list.
    			result = Lists.newArrayList(tokens);
    		} else {
    			// Splits on runs of commas, semicolons and whitespace, so "a.c, b.c;c.c" gives
    			// [a.c, b.c, c.c]; the list returned by Arrays.asList has a fixed size.
    			result = Arrays.asList(stringValue.trim().split("[,;\\s]+"));  //$NON-NLS-1$
    		}
    		
    		return result;
    	}
    	
    	private void deleteAttribute(AttributeKind kind) {
    		// Used by inherit to clear the inherit key before recursing.
    		this.resources.remove(kind.key());
    	}
    }

}// ProjectTemplate
