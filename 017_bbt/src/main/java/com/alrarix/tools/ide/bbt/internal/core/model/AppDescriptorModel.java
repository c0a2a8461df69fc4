/*
 * Builds and maintains the assets and configurations of an application descriptor for an Eclipse
 * CDT project. It creates Asset objects from source paths, probing each file with an ELF binary
 * parser to classify it as entry point, executable, shared library or other, and it keeps a "lib/"
 * prefix on the target path of shared libraries. The reconcile methods compare descriptor
 * configurations with the project's CDT configurations and add missing configurations and entry
 * points; each has a preview form that only reports whether a change is needed. Paths pass through
 * the supplied IPathResolver: resolve gives the location used for file access and comparison, and
 * deresolve gives the form stored on assets. Parsed binaries are memoized only while
 * addRequiredDependencies runs, between cacheShlibs and uncacheShlibs.
 */
package com.alrarix.tools.ide.bbt.internal.core.model;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorFactory;
import com.alrarix.tools.bbt.appdescriptor.Asset;
import com.alrarix.tools.bbt.appdescriptor.Configuration;
import com.alrarix.tools.bbt.appdescriptor.Container;
import com.alrarix.tools.bbt.appdescriptor.PlatformArchKind;
import com.alrarix.tools.bbt.appdescriptor.util.AssetDependencyAnalyzer;
import com.alrarix.tools.bbt.appdescriptor.util.DerivedAssetDetector;
import com.alrarix.tools.bbt.core.packaging.BBTAsset;
import com.alrarix.tools.bbt.core.packaging.BBTAsset.BBTAssetType;
import com.alrarix.tools.bbt.core.sdk.IBBTConfiguration;
import com.alrarix.tools.bbt.internal.core.utils.VariablesUtil;
import com.alrarix.tools.bbt.xml.core.commands.IStatusWithResult;
import com.alrarix.tools.bbt.xml.core.commands.StatusWithResult;
import com.alrarix.tools.bbt.xml.core.model.AppDescriptorPredicates;
import com.alrarix.tools.bbt.xml.core.model.AppDescriptorUtil;
import com.alrarix.tools.bbt.xml.core.model.IPathResolver;
import com.alrarix.tools.ide.bbt.internal.core.BBTCorePlugin;
import com.alrarix.tools.ide.bbt.internal.core.mbs.MBSUtil;
import com.alrarix.tools.ide.qde.core.internal.QDEElfParser;
import com.alrarix.tools.ide.qde.managedbuilder.internal.core.templates.OutputKind;
import com.alrarix.tools.ide.qde.managedbuilder.internal.core.templates.QNXProjectLayout;
import com.alrarix.tools.ide.qde.managedbuilder.internal.core.templates.QNXProjectLayout.BuildVariant;
import com.alrarix.tools.ide.utils.target.TargetCPU;
import com.alrarix.tools.utils.PathUtil;
import com.alrarix.tools.utils.Reflector;
import com.alrarix.tools.utils.StringUtil;
import com.alrarix.tools.utils.collect.Cache;
import com.alrarix.tools.utils.collect.Iterables2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.IBinaryParser;
import org.eclipse.cdt.core.IBinaryParser.IBinaryFile;
import org.eclipse.cdt.core.IBinaryParser.IBinaryObject;
import org.eclipse.cdt.core.IBinaryParser.IBinaryShared;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.macros.BuildMacroException;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;

@SuppressWarnings("restriction")
public class AppDescriptorModel {

	/**
	 * Stored in shlibCache for paths that produced no binary, so a remembered miss differs from a
	 * path never looked up, where Map.get returns null.
	 */
	private static final Object CACHED_NULL = new Object();
	private static final String QNX_ELF = "Qnx/Elf";
	private static final String PATH_PREFIX_LIB = "lib/";
	/**
	 * Per-project memo, computed by the function below, of whether the active CDT configuration is
	 * both a managed build and a QCC toolchain.
	 */
	private Cache<IProject,Boolean> isManagedBuild = Cache.strong( new Function<IProject,Boolean>() {

		public Boolean apply(IProject input) {	
			ICConfigurationDescription config = CoreModel.getDefault().getProjectDescription(input, false).getActiveConfiguration();
			if (config != null && MBSUtil.isManagedBuild(config) && MBSUtil.isQCCToolchain(config)) {
				return true;
			}
			return false;
		}
	});
	/**
	 * Maps an absolute path to its parsed binary or to CACHED_NULL. It is non-null only between
	 * cacheShlibs and uncacheShlibs, so outside addRequiredDependencies every getBinaryObject call
	 * reads the file again.
	 */
	private Map<IPath,Object> shlibCache;
	
	/**
	 * Per-project memo of the recursive-make layout; an empty layout stands for a project that is
	 * not recursive make, which is what isRecursiveMakeProject tests.
	 */
	private Cache<IProject,QNXProjectLayout> recursiveMakeLayout = Cache.strong( new Function<IProject,QNXProjectLayout>() {

		public QNXProjectLayout apply(IProject input) {
			QNXProjectLayout result = new QNXProjectLayout();
			ICConfigurationDescription config = CoreModel.getDefault().getProjectDescription(input, false).getActiveConfiguration();
			if (config != null && MBSUtil.isRecursiveMake(config)) {
				try {
					// On CoreException the blank layout created above is kept, so the project
					// reads as not recursive make.
					result = result.discoverExisting(input);
				} catch (CoreException e) {
					// not a qnx recursive make project - our work here is done
				}
			}
			return result;
		}
	});
	
	private final IPathResolver pathResolver;
	/**
	 * A Supplier, so the project is looked up on each getProject call rather than captured once.
	 */
	private final Supplier<IProject> project; 
	
	public AppDescriptorModel(Supplier<IProject> project, IPathResolver pathResolver) {
		this.project = project;
		this.pathResolver = pathResolver;
	}
	
	public final IProject getProject() {
		return project.get();
	}
	
	public final IPathResolver getPathResolver() {
		return pathResolver;
	}
	
	/**
	 * Classifies without parsing the file: the target path must start with lib/ and the type must
	 * be Qnx/Elf, both case-insensitively. E.g. target "lib/libfoo.so.1" with type "qnx/elf" gives
	 * true; target "libfoo.so" gives false.
	 */
	public static Predicate<Asset> looksLikeSharedLibrary() {
		return new Predicate<Asset>() {
			public boolean apply(Asset input) {
				if ( isLib(input.getTargetPath()) && QNX_ELF.equalsIgnoreCase(StringUtil.safeBlank(input.getType()))) {
					return true;
				}
				return false;
			}
		};
	}
	
	/**
	 * Case-insensitive prefix test on the path as written: "Lib/x.so" matches, "x/lib/y.so" does
	 * not.
	 */
	protected static boolean isLib(String path) {
		return StringUtil.safeBlank(path).toLowerCase().startsWith(PATH_PREFIX_LIB);
	}
	
	/**
	 * Adds or strips the lib/ prefix so the result agrees with the flag, and leaves the path
	 * unchanged when it already agrees. E.g. ("libfoo.so", true) gives "lib/libfoo.so",
	 * ("lib/libfoo.so", false) gives "libfoo.so", and a blank path with true gives "lib/".
	 */
	protected String libbify(String path, boolean lib) {
		String result = path;
		boolean isLib = isLib(path);
		if (lib != isLib) {
			if ( isLib ) {
				result = path.substring( PATH_PREFIX_LIB.length() );
			} else if (StringUtil.isBlank(path)) {
				result = PATH_PREFIX_LIB;
			} else if (!isLib(path)) {
				// The path is trimmed and appended through Path, so separators are normalized
				// along with the prefix.
				result = new Path(PATH_PREFIX_LIB).append( path.trim() ).toString();
			}
		}
		return result;
	}
	
	/**
	 * Reads a hint buffer of the parser's size from the file and lets QDEElfParser decide whether
	 * it is a binary; only then is the full binary obtained and narrowed to the requested type.
	 * Missing files, directories, non-binaries and I/O errors all give null. While the cache is
	 * active, the outcome is stored, so repeated lookups of a path skip the file.
	 */
	public <T extends IBinaryObject> T getBinaryObject(IPath path, Class<T> expectedType) {
		Object cached = shlibCache == null ? null : shlibCache.get(path);
		T result = Reflector.tryCast(cached, expectedType);
		// Parsing happens only on a cache miss; a cached value, including the sentinel, is used as
		// tryCast returns it, without reading the file.
		if (cached == null) {
			File file = path.toFile();
			if (file.exists() && !file.isDirectory()) {
				IBinaryParser parser = new QDEElfParser();
				byte[] hint = new byte[parser.getHintBufferSize()];
				InputStream input = null;
				try {
					input = new FileInputStream(path.toFile());
					input.read(hint);
					// The stream is closed and nulled right after the single read, so the finally
					// block closes it only when the read or open threw.
					input.close();
					input = null;
					if ( parser.isBinary(hint, path) ) {
						IBinaryFile bfile = parser.getBinary(path);
						// The parsed file is narrowed to the requested type by tryCast, e.g.
						// IBinaryShared when a shared library is expected.
						result = Reflector.tryCast(bfile, expectedType);					
					} else {
						result = null;
					}
				} catch (IOException e) {
					result = null;
					BBTCorePlugin.error(NLS.bind("I/O error in parsing binary file: {0}", path),e);
				} finally {
					if (input != null) {
						try {
							input.close();
						} catch (IOException e) {
							// do nothing we are done with input
						}
					}
				}
			} else {
				result = null;
			}
			if (shlibCache != null) {
				// The narrowed result is what is stored, so a later call for the same path with
				// another expectedType sees that stored value or the sentinel, not a fresh parse.
				shlibCache.put(path, result == null ? CACHED_NULL : result);
			}
		}
		return result;
	}
	
	/**
	 * Only EXECUTABLE, SHARED_LIBRARY or OTHER come out of this method; ENTRY_POINT is set by
	 * callers through an explicit type or an assetTypeAdjust function.
	 */
	public BBTAssetType discoverAssetType(File file) {
		BBTAsset.BBTAssetType result = BBTAsset.BBTAssetType.OTHER;
		IBinaryObject bobj = getBinaryObject(new Path(file.getAbsolutePath()), IBinaryObject.class);
		if ( bobj != null ) {
			switch ( bobj.getType() ) {
				case IBinaryFile.EXECUTABLE:
					result = BBTAsset.BBTAssetType.EXECUTABLE;
					break;
				case IBinaryFile.SHARED:
					result = BBTAsset.BBTAssetType.SHARED_LIBRARY;
					break;
				default:
					result = BBTAsset.BBTAssetType.OTHER;
					break;
			}
		}
		return result;
	}
	
	/**
	 * Shared libraries, executables and entry points all share the Qnx/Elf type; any other type
	 * maps to null, which setAssetType then writes onto the asset.
	 */
	protected String getMIMEType(BBTAsset.BBTAssetType type) {
		String result;
		switch ( type ) {
			case SHARED_LIBRARY:
			case EXECUTABLE:
			case ENTRY_POINT:
				result = QNX_ELF;
				break;
			default:
				result = null;
		}
		return result;
	}

	
	protected Asset createAsset(Container container, String sourcePath, File file) {
		return createAsset(container, sourcePath, file, Functions.<BBTAsset.BBTAssetType>identity());
	}
	
	/**
	 * A file that does not exist becomes OTHER without consulting discovery or the adjuster, so
	 * the adjuster only ever sees types of existing files.
	 */
	protected Asset createAsset(final Container container, final String sourcePath, File file, Function<BBTAsset.BBTAssetType,BBTAsset.BBTAssetType> assetTypeAdjust) {
		if (assetTypeAdjust == null) {
			assetTypeAdjust = Functions.identity();
		}
		return createAsset(container, sourcePath, 
				file.exists() ? 
						assetTypeAdjust.apply(discoverAssetType(file))
						: BBTAsset.BBTAssetType.OTHER);
	}
	
	/**
	 * The target defaults to the file name of the resolved source. If the file parses as a shared
	 * library, its non-blank SONAME replaces that name and lib/ is prepended, whatever type was
	 * passed. E.g. "build/libfoo.so.1.2" with SONAME "libfoo.so.1" gives target "lib/libfoo.so.1".
	 */
	public Asset createAsset(final Container container, String sourcePath, BBTAsset.BBTAssetType type) {
		IPath resolved = new Path(getPathResolver().resolve(container, sourcePath) );
		String targetPath = PathUtil.lastSegment(resolved);
		IBinaryShared shlib = getBinaryObject(resolved, IBinaryShared.class);
		if (shlib != null) {
			String soname = shlib.getSoName();
			if (!StringUtil.isBlank(soname)) {
				targetPath = soname;
			}
			targetPath = libbify(targetPath, true);
		}
		return createAsset(sourcePath, targetPath, type == BBTAsset.BBTAssetType.ENTRY_POINT, getMIMEType(type));
	}


	/**
	 * A null source or target path leaves that attribute unset on the new asset.
	 */
	protected Asset createAsset(String sourcePath, String targetPath, boolean entryPoint, String type) {
		Asset result = AppDescriptorFactory.eINSTANCE.createAsset();
		if (sourcePath != null) {
			result.setSourcePath(sourcePath.toString());
		}
		if (targetPath != null) {
			result.setTargetPath(targetPath.toString());
		}
		result.setEntry(entryPoint);
		result.setType(type);
		return result;
	}

	/**
	 * Matches by resolved path, so different spellings of the same file, relative or through
	 * variables, count as one asset. The search covers whatever AppDescriptorUtil.getAllAssets
	 * returns for the container, and callers treat a null result as no match.
	 */
	protected Asset getExistingAsset(final Container container, String sourcePath) {
		final String resolvedPath = getPathResolver().resolve(container, sourcePath);
		return Iterables2.any(
				AppDescriptorUtil.getAllAssets(container),
				new Predicate<Asset>() {
					public boolean apply(Asset input) {
						return resolvedPath.equals(getPathResolver().resolve(container, input.getSourcePath()));
					}
				});
	}
	
	public IStatusWithResult<Asset> createAsset(Container container, String sourcePath) {
		return createAsset(container, sourcePath, Functions.<BBTAsset.BBTAssetType>identity());
	}
	
	/**
	 * Passes a single path to createAssets, which yields one asset, so the first element is that
	 * asset. The batch status carries over, so an existing asset gives the "Asset exists."
	 * warning.
	 */
	public IStatusWithResult<Asset> createAsset(Container container, String sourcePath, Function<BBTAsset.BBTAssetType,BBTAsset.BBTAssetType> assetTypeAdjust) {
		IStatusWithResult<Iterable<? extends Asset>> result = createAssets(container, Collections.singleton(sourcePath), assetTypeAdjust);
		return new StatusWithResult<Asset>(
				result.getResult().iterator().next(), 
				result.getSeverity(), 
				result.getPlugin(), 
				result.getMessage()
				);
	}

	public IStatusWithResult<Iterable<? extends Asset>> createAssets(Container container, Iterable<String> sourcePaths) {
		return createAssets(container, sourcePaths, Functions.<BBTAsset.BBTAssetType>identity());
	}
	
	/**
	 * Result order follows input order. A path whose resolved file is already the source of an
	 * asset reuses that asset instead of creating a duplicate, and any reuse turns the whole
	 * status into a warning. New assets are returned but not added to the container here.
	 */
	public IStatusWithResult<Iterable<? extends Asset>> createAssets(Container container, Iterable<String> sourcePaths, Function<BBTAsset.BBTAssetType,BBTAsset.BBTAssetType> assetTypeAdjust) {
		if (assetTypeAdjust == null) {
			assetTypeAdjust = Functions.identity();
		}
		List<Asset> assets = Lists.newArrayList();
		boolean foundExisting = false;

		for ( String sourcePath : sourcePaths ) {

			// The File is built before deresolving, so type discovery reads the resolved location
			// whichever form the caller passed.
			File f = new File(pathResolver.resolve( container, sourcePath ));

			sourcePath = pathResolver.deresolve(container, sourcePath);

			Asset asset = getExistingAsset(container, sourcePath);

			if (asset != null) {
				foundExisting = true;
			} else {
				asset = createAsset(container, sourcePath, f, assetTypeAdjust);
			}

			assets.add(asset);
		}
		
		IStatusWithResult<Iterable<? extends Asset>> result;
		if (foundExisting) {
			result = StatusWithResult.<Iterable<? extends Asset>, List<Asset>>warning("com.alrarix.tools.ide.bbt.core", -1, "Asset exists.", assets);
		} else {
			result = StatusWithResult.<Iterable<? extends Asset>, List<Asset>>ok(assets);
		}
		
		return result;
	}
	
	
	/**
	 * The entry flag wins; otherwise a Qnx/Elf asset is a shared library when its target starts
	 * with lib/ and an executable when it does not, and anything else is OTHER. This reads back
	 * what setAssetType writes for these four types.
	 */
	public BBTAssetType getAssetType(Asset asset) {
		BBTAssetType result = BBTAsset.BBTAssetType.OTHER;
		if (asset.isEntry() ) {
			result = BBTAsset.BBTAssetType.ENTRY_POINT;
		} else if (QNX_ELF.equalsIgnoreCase(asset.getType())) {
			if (isLib(asset.getTargetPath())) {
				result = BBTAsset.BBTAssetType.SHARED_LIBRARY;
			} else {
				result = BBTAsset.BBTAssetType.EXECUTABLE;
			}
		}
		return result;
	}
	
	/**
	 * Always returns true. The target gains lib/ only for SHARED_LIBRARY and loses it for every
	 * other type, so getAssetType afterwards reports the type that was set.
	 */
	public boolean setAssetType(Asset asset, BBTAsset.BBTAssetType assetType) {
		asset.setEntry(assetType == BBTAsset.BBTAssetType.ENTRY_POINT);
		asset.setType(getMIMEType(assetType));
		asset.setTargetPath(libbify(asset.getTargetPath(), assetType == BBTAsset.BBTAssetType.SHARED_LIBRARY));
		return true;
	}
	
	/**
	 * Returns false and leaves the asset unchanged when an asset in the container already resolves
	 * to the same file; if this asset is in the container, re-setting its own current path also
	 * matches and returns false.
	 */
	public boolean setSourcePath(Asset asset, String sourcePath) {
		String path = pathResolver.deresolve(asset.getContainer(), sourcePath);

		boolean result = getExistingAsset(asset.getContainer(), path) == null;
		if ( result ) {
			asset.setSourcePath(path.toString());
		}
		return result;
	}
	
	/**
	 * A null target defaults to the source's file name. The change test runs before lib/ is
	 * applied, so for a shared library with current "lib/libfoo.so", passing "libfoo.so" counts as
	 * a change and returns true although the stored value stays the same.
	 */
	public boolean setTargetPath(Asset asset, String targetPath) {
		if (targetPath == null && asset.getSourcePath() != null) {
			targetPath = new Path(asset.getSourcePath()).lastSegment();
		}

		String currentPath = asset.getTargetPath();
		boolean result = !Objects.equal(targetPath, currentPath);
		if ( result ) {
			if (targetPath == null) {
				asset.setTargetPath(null);
			} else {
				boolean isLib = getAssetType(asset) == BBTAssetType.SHARED_LIBRARY;
				asset.setTargetPath(isLib ? libbify(targetPath, true) : targetPath);
			}
		}
		return result;
	}


	private ICProjectDescription getProjectDescription() {
		return CoreModel.getDefault().getProjectDescription(getProject(), false);
	}
	
	/**
	 * A Configuration container selects the CDT configuration of the same name, null if none
	 * exists; any other container gets the active configuration.
	 */
	ICConfigurationDescription getCConfiguration(Container container) {
		ICConfigurationDescription result = null;
		if (container instanceof Configuration) {
			result = getProjectDescription().getConfigurationByName(((Configuration)container).getName());
		} else {
			result = getProjectDescription().getActiveConfiguration();
		}
		return result;
	}
	
	
	public boolean isManagedBuildProject() {
		return isManagedBuild.get(getProject());
	}

	
	public boolean isRecursiveMakeProject() {
		// The layout is empty when discovery failed or the project is not recursive make.
		return !recursiveMakeLayout.get(getProject()).isEmpty();
	}
	
	/**
	 * Joins build directory, output prefix, macro-resolved artifact name and extension. E.g. build
	 * path "/ws/p/Debug" and artifact "app" give "/ws/p/Debug/app"; with prefix "lib" and
	 * extension "so" they give "/ws/p/Debug/libapp.so". The result is Path.EMPTY when managed
	 * build is off, there is no builder, or macro resolution fails.
	 */
	public static IPath getMBExecutablePath(ICConfigurationDescription configDesc) {
		IPath result = Path.EMPTY;
		
		try {
			IConfiguration managedConfiguration = ManagedBuildManager.getConfigurationForDescription(configDesc);
				if ( managedConfiguration.isManagedBuildOn()) {
					IBuilder builder = managedConfiguration.getEditableBuilder();
					if ( builder != null ) {
						String buildPath = "";
						try {
							// If variable resolution fails, the builder's unresolved path is used
							// as is.
							buildPath = VariablesUtil.resolveVariables( builder.getBuildPath() ); 							
						} catch (CoreException e) {
							// fall back to use what the project tells us
							buildPath = builder.getBuildPath();
						}
						result = new Path( buildPath );
						StringBuffer buf = new StringBuffer(
								ManagedBuildManager.getBuildMacroProvider().resolveValue(
										managedConfiguration.getArtifactName(), "", "",
										IBuildMacroProvider.CONTEXT_CONFIGURATION,
										managedConfiguration
										)
								);
						String extension = managedConfiguration.getArtifactExtension();
						String prefix = managedConfiguration.getOutputPrefix(extension);
						
						if ( !StringUtil.isBlank(extension)) {
							buf.append( '.' ).append(extension);
						}
						if ( !StringUtil.isBlank( prefix ) ) {
							buf.insert(0, prefix);
						}
						result = result.append( buf.toString() );
					}
				}
		} catch (BuildMacroException e) {
			BBTCorePlugin.log( IStatus.ERROR, "Unable to determine path for managed build artifact.", e);
		}
		return result;
	}
	
	/**
	 * Empty unless the project is managed QCC and the same-named CDT configuration exists and is a
	 * managed build.
	 */
	IPath getManagedBuildEntryPointPath(Configuration configuration) {
		IPath result = Path.EMPTY;

		if ( isManagedBuildProject() ) {
			ICConfigurationDescription configDesc = getProjectDescription().getConfigurationByName(configuration.getName());
			if ( configDesc != null && MBSUtil.isManagedBuild(configDesc)) {
				result = getMBExecutablePath(configDesc);
			}
		}

		return result;
	}
	
	/**
	 * Each variant folder maps to the file named after the project inside it; files without a
	 * location are dropped. The transform is lazy, so it runs again on every iteration.
	 */
	Iterable<IPath> getRecursiveMakeEntryPointPaths() {
		Iterable<IPath> result = recursiveMakeLayout.get(getProject()).getVariantFolders();
		result = Iterables.transform(result, new Function<IPath, IPath>() {
			public IPath apply(IPath input) {
				IFile binary = getProject().getFile( input.append(getProject().getName()) );
				return binary.getLocation();
			}
		});
		
		result = Iterables.filter(result, Predicates.notNull());
		return result;
		
	}
	
	protected Iterable<? extends Asset> getEntryPoints(Container container) {
		return Iterables.filter( container.getAssets(),
				AppDescriptorPredicates.isEntryPoint() );
	}	
	
	/**
	 * Compares resolved source paths; an asset without a source path never matches.
	 */
	private Predicate<Asset> sourceResolvesTo(final String path) {
		return new Predicate<Asset>() {
			public boolean apply(Asset input) {
				if (input.getSourcePath() != null && path.equals(getPathResolver().resolve(input.getContainer(), input.getSourcePath()))) {
					return true;
				}
				return false;
			}
		};
	}

	public boolean needToReconcileAssets(Container container) {
		return reconcileAssets(container,true);
	}
	
	public void reconcileAssets(Container container) {
		reconcileAssets(container,false);
	}

	/**
	 * When preview is true, only the result is computed and nothing is changed. For a managed
	 * build, a change is needed unless there is exactly one entry point and it resolves to the
	 * build artifact; the change drops every entry point and adds one for the artifact, so two
	 * entry points yield true even if one of them matches. For recursive make, an entry point is
	 * added only when the configuration has none. A non-Configuration container always gives
	 * false.
	 */
	private boolean reconcileAssets(Container container, boolean preview) {
		boolean result = false;
		Configuration configuration = Reflector.tryCast(container, Configuration.class);
		if ( configuration != null ) {
			if (isManagedBuildProject()) {
				String entryPointPath = getManagedBuildEntryPointPath(configuration).toString();
				// Path.EMPTY prints as an empty string, meaning the artifact path could not be
				// determined, so nothing is reconciled.
				if (!entryPointPath.isEmpty()) {
					// Copied because getEntryPoints is a live filtered view of the assets list
					// that removeAll then changes.
					List<Asset> entryPoints = ImmutableList.copyOf( getEntryPoints(configuration) );
					result = entryPoints.size() != 1 || !Iterables2.exists(entryPoints, sourceResolvesTo(entryPointPath));
					if ( result && !preview ) {
						configuration.getAssets().removeAll(entryPoints);
						String deresolved = getPathResolver().deresolve(container, entryPointPath );
						// Built with the ENTRY_POINT type, so the entry flag and Qnx/Elf type are
						// set, and a lib/ target appears only if the artifact parses as a shared
						// library.
						configuration.getAssets().add(createAsset(container, deresolved, BBTAsset.BBTAssetType.ENTRY_POINT));
					}
				}
			} else if (isRecursiveMakeProject() && Iterables.isEmpty(getEntryPoints(configuration))) {
				QNXProjectLayout layout = recursiveMakeLayout.get(getProject());
				ICConfigurationDescription configDesc = getProjectDescription().getConfigurationByName(configuration.getName());
				if (configDesc != null && layout.getOutputs().contains(OutputKind.EXECUTABLE)) {
					TargetCPU.Variant cpu = MBSUtil.getCPU(configDesc);
					Iterator<IPath> iter;
					// With a CPU, only folders for that CPU and the debug or release variant of
					// the configuration are tried; without one, device folders are tried first and
					// then any variant folder.
					if ( !cpu.isNull() ) {
						boolean isDebug = MBSUtil.isDebug(configDesc);
						BuildVariant buildVariant = layout.getBuildVariant(isDebug);
						iter = layout.getVariantFolders(cpu, buildVariant).iterator();
					} else {
						iter = layout.getVariantFolders(MBSUtil.DEVICE).iterator();
						if ( !iter.hasNext() ) {
							iter = layout.getVariantFolders().iterator();
						}
					}
					if (iter.hasNext()) {
						result = true;
						if (!preview) {
							// The first folder wins, and the project name gives the binary's file
							// name; this path is passed to createAsset without deresolving, unlike
							// the managed-build branch.
							String binaryPath = iter.next().append( getProject().getName() ).toString(); 
							configuration.getAssets().add(
									createAsset(container, binaryPath,BBTAsset.BBTAssetType.ENTRY_POINT)
							);
						}
					}
				}
			}
		}
		return result;
	}
	
	
	/**
	 * Only an AppDescriptor can hold configurations. An existing name returns that configuration
	 * with a warning, and a newly created one is returned but not added to the app.
	 */
	public IStatusWithResult<Configuration> createConfiguration(Container container, String name) {
		
		AppDescriptor app = Reflector.tryCast(container, AppDescriptor.class);
		IStatusWithResult<Configuration> result;
		if ( app == null ) {
			result = StatusWithResult.error("com.alrarix.tools.ide.bbt.core", "Container cannot contain configurations.");
		} else {
			Configuration configuration = app.getConfigurationByName(name);
			if (configuration == null) {
				configuration = createConfiguration(name);
				result = StatusWithResult.ok(configuration);
			} else {
				result = StatusWithResult.warning("com.alrarix.tools.ide.bbt.core", -1, "Configuration exists.", configuration);
			}
		}
		return result;
	}
	
	protected Configuration createConfiguration(String name) {
		Configuration result = AppDescriptorFactory.eINSTANCE.createConfiguration();
		result.setName( name );
		return result;
	}

	public boolean needToReconcileConfigurations(Collection<Configuration> configurations) {
		return reconcileConfigurations(configurations, true);
	}
			
	public void reconcileConfigurations(Collection<Configuration> configurations) {
		reconcileConfigurations(configurations, false);
	}
	/**
	 * Pairs descriptor and CDT configurations by name; whatever stays in projectConfigsByName has
	 * no descriptor counterpart. The result is true only when such CDT configurations exist, and
	 * descriptor configurations lacking a CDT match are left alone. A null project description
	 * gives false with no changes.
	 */
	private boolean reconcileConfigurations(Collection<Configuration> configurations, boolean preview) {
		boolean result = false;
		ICProjectDescription projDesc = getProjectDescription(); 
		
		if (projDesc != null) {
			Map<String,ICConfigurationDescription> projectConfigsByName = Maps.newLinkedHashMap();
				for ( ICConfigurationDescription cConfig : projDesc.getConfigurations() ) {
					projectConfigsByName.put(cConfig.getName(), cConfig);
				}
			
			Map<String,Configuration> barConfigsByName = Maps.newLinkedHashMap();
			for ( Configuration barConfig : configurations ) {
				// Duplicate names in the input collapse to the last configuration with that name.
				barConfigsByName.put(barConfig.getName(), barConfig);
			}

			// Iterates over a copy because entries are removed from barConfigsByName inside the
			// loop.
			for ( Configuration barConfig : ImmutableList.copyOf( barConfigsByName.values() )) {
				ICConfigurationDescription cconfig = projectConfigsByName.get(barConfig.getName());
				if ( cconfig != null) {
					projectConfigsByName.remove(cconfig.getName());
					barConfigsByName.remove(barConfig.getName());
				}
			}
			
			result = !projectConfigsByName.isEmpty();

			if ( !preview ) {
				if (result) {
					for ( Iterator<ICConfigurationDescription> iter = projectConfigsByName.values().iterator(); iter.hasNext(); ) {
						ICConfigurationDescription next = iter.next();
						Configuration newConfig = createConfiguration(next.getName());
						// The caller's collection must accept additions. New configurations are
						// added to it before the loop below, so they also get entry points.
						configurations.add(newConfig);
						TargetCPU.Variant cpu = MBSUtil.getCPU(next);
						if (!cpu.isNull()) {
							newConfig.setPlatformArchitecture( PlatformArchKind.get( cpu.key() ) );
						}
					}
				}
				// Assets are reconciled for every configuration, existing ones included, even when
				// no configuration was missing.
				for ( Configuration next : configurations ) {
					reconcileAssets(next);
				}
			}
		}
		return result;
	}
	
	/**
	 * By default a dependency counts as a library when its resolved file parses as a shared ELF
	 * object.
	 */
	public Iterable<? extends Asset> addRequiredDependencies(Iterable<String> missingDependencies, final Container container) {
		return addRequiredDependencies(
				missingDependencies,
				container,
				new Predicate<String>() {
					public boolean apply(String input) {
						IBinaryShared shlib = getBinaryObject(new Path( pathResolver.resolve( container, input ) ), IBinaryShared.class );
						if (shlib != null ) {
							return true;
						}
						return false;
					}
				}
				);
	}
	
	private void cacheShlibs() {
		shlibCache = Maps.newHashMap();
	}
	
	private void uncacheShlibs() {
		shlibCache = null;
	}
	
	/**
	 * Works inside the shared-library cache window, which the finally block closes even on an
	 * exception. The first loop builds one asset per dependency and fixes its target file name;
	 * the second places each asset in its container. The returned list holds every asset built,
	 * including those skipped as already present.
	 */
	public Iterable<? extends Asset> addRequiredDependencies(Iterable<String> missingDependencies, Container container, Predicate<? super String> isLibrary) {
		List<Asset> result = Lists.newArrayList();

		cacheShlibs();
		try {
			for ( String next : missingDependencies ) {
				Asset asset = createAsset(
						container, 
						pathResolver.deresolve(container, next),
						BBTAsset.BBTAssetType.SHARED_LIBRARY					
				);
				IPath sourcePath = new Path(next);
				IPath targetPath = new Path(asset.getTargetPath());
				
				IBinaryShared shlib = getBinaryObject(new Path( pathResolver.resolve( container, asset.getSourcePath() ) ), IBinaryShared.class );
				if (shlib != null && !StringUtil.isBlank(shlib.getSoName())) {
					// A SONAME replaces the last segment, e.g. "lib/libfoo.so.1.2" becomes
					// "lib/libfoo.so.1". Without one, the file name of the dependency as passed is
					// used whenever it differs from the one createAsset chose.
					targetPath = targetPath.removeLastSegments(1).append(shlib.getSoName());
				} else if ( !PathUtil.lastSegment(sourcePath).equals(targetPath.lastSegment())) {
					targetPath = targetPath.removeLastSegments(1).append( PathUtil.lastSegment(sourcePath) );
				}
				
				// Dependencies the predicate accepts get a lib/ target; other targets are used as
				// built above.
				if ( isLibrary.apply(next) ) {
					asset.setTargetPath( libbify(targetPath.toString(), true) );
				} else {
					asset.setTargetPath( targetPath.toString() );
				}
				
				result.add(asset);
			}

			for ( Iterator<Asset> iter = result.iterator(); iter.hasNext(); ) {
				Asset next = iter.next();
				
				Container containerToUpdate;
				
				// A source path containing the literal ${CPUVARDIR} sends the asset to the owning
				// app instead of the configuration.
				if (isPlatformIndependentAsset(next) && container instanceof Configuration) {
					containerToUpdate = ((Configuration)container).getApp();
				} else {
					containerToUpdate = container;
				}
				
				Asset existing = getExistingAsset(containerToUpdate, 
						next.getSourcePath());
				
				// Skipped only when the target container has an asset with the same resolved
				// source and an equal target; a differing target still causes the new asset to be
				// added next to the existing one.
				if ( existing != null && Objects.equal(existing.getTargetPath(), next.getTargetPath())) {
					continue;
				} else {
					containerToUpdate.getAssets().add(next);
				}
				
			}
		} finally {
			uncacheShlibs();
		}
		return result;
	}
	
	protected boolean isPlatformIndependentAsset(Asset asset) {
		// A literal substring test on the unresolved source path.
		if (asset.getSourcePath() != null && asset.getSourcePath().contains("${CPUVARDIR}")) {
			return true;
		}
		return false;
	}
	
	public DerivedAssetDetector getDerivedAssetDetector() {
		// The detector gets this model, so it shares its path resolver and project.
		return new BuildOutputAssetDetector(this);
	}
	
	public AssetDependencyAnalyzer getAssetDependencyAnalyzer() {
		return new RequiredLibrariesDependencyAnalyzer(this);
	}
	
	public Container getModel(IBBTConfiguration config) {
		// Any configuration that is not a NativeConfiguration gives null.
		return config instanceof NativeConfiguration ? ((NativeConfiguration)config).getModel() : null;
	}
}
