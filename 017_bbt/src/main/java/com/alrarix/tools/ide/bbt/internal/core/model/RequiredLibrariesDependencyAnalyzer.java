/*
 * Finds shared libraries that an entry binary needs but that are not packaged. It reads the
 * binary's needed libraries and CPU variant, then skips any library whose file name matches a
 * packaged shared library. Every other library is located through the search paths; a library
 * under a default target directory counts as supplied by the target and is dropped. The rest are
 * recorded and analyzed recursively. The packaged set is cached per container in the caller's
 * context map, and answers about target libraries are cached in this analyzer for its whole life.
 */
package com.alrarix.tools.ide.bbt.internal.core.model;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.alrarix.tools.bbt.appdescriptor.Asset;
import com.alrarix.tools.bbt.appdescriptor.Container;
import com.alrarix.tools.bbt.appdescriptor.util.AssetDependencyAnalyzer;
import com.alrarix.tools.bbt.core.packaging.BBTAsset;
import com.alrarix.tools.bbt.xml.core.model.AppDescriptorUtil;
import com.alrarix.tools.bbt.xml.core.model.IPathResolver;
import com.alrarix.tools.ide.bbt.internal.core.BBTCorePlugin;
import com.alrarix.tools.ide.bbt.internal.core.mbs.MBSUtil;
import com.alrarix.tools.ide.core.QNXIdePlugin;
import com.alrarix.tools.ide.utils.target.TargetCPU;
import com.alrarix.tools.utils.StringUtil;
import com.alrarix.tools.utils.collect.Iterables2;
import com.alrarix.tools.utils.collect.Predicates2;
import com.alrarix.tools.utils.elements.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.IBinaryParser;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.macros.BuildMacroException;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;

public class RequiredLibrariesDependencyAnalyzer implements AssetDependencyAnalyzer {
	/**
	 * Group 1 is the name up to ".so" and the rest must be numeric suffixes: "libfoo.so.1.2" gives
	 * "libfoo.so".
	 */
	private final Pattern SO_PATTERN = Pattern.compile("(.*?\\.so)(\\.\\d+)*"); //$NON-NLS-1$
	/**
	 * Keyed by the library string alone; entries are never removed.
	 */
	private final Map<String, Boolean> knownTargetLibraries = Maps.newHashMap();
	private final AppDescriptorModel model;
	
	public RequiredLibrariesDependencyAnalyzer(final AppDescriptorModel model) {
		this.model = model;
	}

	@Override
	public Iterable<String> findMissingDependencies(final Asset asset, final Container container, final Map<Object, Object> context) {
		Iterable<String> result = null;
		// Only entry assets with a non-blank source path are analyzed; every other case returns an
		// empty list.
		if (asset.isEntry() && !StringUtil.isBlank(asset.getSourcePath())) {
			result = computeMissingDependencies(asset, container, context);
		}
		if (result == null) {
			result = Collections.emptyList();
		}
		return result;
	}
	
	private Iterable<String> computeMissingDependencies(final Asset asset, final Container container, final Map<Object, Object> context) {
		// An insertion-ordered set keeps the order in which libraries are found and drops
		// duplicates, which also ends recursion on dependency cycles.
		final Collection<String> result = Sets.newLinkedHashSet();
		collectMissingDependencies(result, asset.getSourcePath(), container, context);
		return result;
	}

	private void collectMissingDependencies(final Collection<String> missingDependencies, final String binaryPath, final Container container, final Map<Object, Object> context) {
		// Without a matching CDT configuration nothing is collected.
		final ICConfigurationDescription matchingCConfig = model.getCConfiguration(container);
		if (matchingCConfig == null)
			return;
		// The path is resolved against the container; if no executable object comes back, nothing
		// is collected for it.
		final IBinaryParser.IBinaryExecutable binary = model.getBinaryObject(new Path(model.getPathResolver().resolve(container, binaryPath)), IBinaryParser.IBinaryExecutable.class);
		if (binary != null) {
			final TargetCPU cpu = TargetCPU.forKey(binary.getCPU());
			// Endianness picks the le or be form of the CPU, which is then normalized before the
			// paths are looked up.
			final TargetCPU.Variant cpuVariant = MBSUtil.normalize(binary.isLittleEndian()? cpu.le() : cpu.be());
			collectMissingDependencies(missingDependencies, Arrays.asList(binary.getNeededSharedLibs()), cpuVariant, container, context);
		}
	}
	
	public Iterable<String> computeMissingDependencies(final Iterable<String> needed, final TargetCPU.Variant cpuVariant, final Container container, final Map<Object, Object> context) {
		final Collection<String> result = Sets.newLinkedHashSet();
		collectMissingDependencies(result, needed, cpuVariant, container, context);
		return result;
	}
	
	private void collectMissingDependencies(final Collection<String> missingDependencies, final Iterable<String> needed, final TargetCPU.Variant cpuVariant, final Container container, final Map<Object, Object> context) {
		// Fetched once per call; within one context it is computed only once for each container.
		final Collection<IPath> libs = getSharedLibraries(container, context);
		for (final String next : needed) {
			// Packaged libraries are matched by file name only, wherever they are placed.
			if (findLibrary(libs, next) == null) {
				/*
				 * Retrieve absolute path of missing library. We need it for identity.
				 */
				final String missing = resolveLibraryLocation(cpuVariant, container, next);
				// The add happens only for non-target libraries, and recursion runs only on a
				// first add, so each library is analyzed at most once per result set.
				if (!isTargetLibrary(cpuVariant, missing) && missingDependencies.add(missing)) {
					collectMissingDependencies(missingDependencies, missing, container, context);
				}
			}
		}
	}

	/**
	 * Adapter that lets AppDescriptorUtil classify files through the model.
	 */
	Function<File, BBTAsset.BBTAssetType> discoverAssetType() {
		return new Function<File, BBTAsset.BBTAssetType>() {
			@Override
			public BBTAsset.BBTAssetType apply(File input) {
				return model.discoverAssetType(input);
			}
		};
	}
	
	@SuppressWarnings("unchecked")
	private Collection<IPath> getSharedLibraries(final Container container, final Map<Object, Object> context) {
		// Pairing the container with a fixed string keeps entries for different containers in one
		// context map apart.
		final Pair<Container, String> searchKey = Pair.of(container, "com.alrarix.tools.ide.bbt.core:sharedLibraries"); //$NON-NLS-1$
		final Collection<IPath> result;
		{
			final Collection<IPath> maybeResult = (Collection<IPath>) context.get(searchKey);
			if (maybeResult == null) {			
				/*
				 * Collect shared libraries already referenced by this model.
				 * 
				 * AppDescriptor *.so filter works on name patterns but we need
				 * to look at the binary.
				 */
				result = Sets.newHashSet();
				final IPathResolver resolver = model.getPathResolver();
				for (final Asset next : Iterables.filter(AppDescriptorUtil.getIncludedAssets(container, resolver, discoverAssetType()), AppDescriptorModel.looksLikeSharedLibrary())) {
					final File sourceFile = new File(resolver.resolve(container, StringUtil.safeBlank(next.getSourcePath())));
					if (sourceFile.exists()) {
						IBinaryParser.IBinaryShared shlib = model.getBinaryObject(Path.fromOSString(sourceFile.getAbsolutePath()), IBinaryParser.IBinaryShared.class);
						if (shlib != null) {
							// A blank target defaults to "lib/" plus the file name: source
							// "x/libfoo.so" gives "lib/libfoo.so".
							if (StringUtil.isBlank(next.getTargetPath())) {
								result.add(new Path("lib/"+new Path(next.getSourcePath()).lastSegment())); //$NON-NLS-1$
							} else {
								result.add(new Path(next.getTargetPath()));
							}
						}
					}
				}
				// The mutable set is stored in the caller's map and handed back to later calls
				// that share that context.
				context.put(searchKey, result);
				return result;
			} else {
				return maybeResult;
			}
		}
	}
	
	/**
	 * Exact comparison: a needed "libfoo.so.1" does not match a packaged "libfoo.so".
	 */
	private IPath findLibrary(final Collection<IPath> shlibs, final String needed) {
		IPath result = null;
		for (final IPath next : shlibs) {
			if (Objects.equal(next.lastSegment(), needed)) {
				result = next;
				break;
			}
		}
		return result;
	}
	
	private String resolveLibraryLocation(final TargetCPU.Variant cpuVariant, final Container container, final String needed) {
		// Falls back to the needed name unchanged when there is no CDT configuration or nothing is
		// found.
		String result = needed;
		final ICConfigurationDescription cconfig = model.getCConfiguration(container);
		if (cconfig != null) {
			final String resolved = resolveLibraryLocation(cpuVariant, cconfig, needed);
			if (resolved != null) {
				result = resolved;
			}
		}
		return result;
	}

	/**
	 * For a name such as "foo" it tries "libfoo.so", then "libfoo.a", in each directory; the first
	 * directory that holds either one wins, and .so is preferred within a directory. Returns null
	 * when neither is found.
	 */
	public IPath resolveLibname(final TargetCPU.Variant cpuVariant, final ICConfigurationDescription cconfig, final String name) {
		IPath result = null;
		final List<String> searchTokens = ImmutableList.of("lib"+name+".so", "lib"+name+".a"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		for (final IPath path : getLibraryPaths(cpuVariant, cconfig)) {
			for (final String next : searchTokens) {
				final IPath search = path.append(next);
				if (search.toFile().exists()) {
					result = search;
					break;
				}
			}
			if (result != null) {
				break;
			}
		}
		return result;
	}

	/**
	 * Tries the exact name, then the unversioned name: "libfoo.so.1" searches "libfoo.so.1" and
	 * then "libfoo.so", while "libfoo.so" searches once. Returns an OS path string, or null.
	 */
	public String resolveLibraryLocation(final TargetCPU.Variant cpuVariant, final ICConfigurationDescription cconfig, final String needed) {
		String result = null;
		final List<String> searchTokens = Lists.newArrayListWithCapacity(2);
		searchTokens.add(needed);
		final Matcher m = SO_PATTERN.matcher(needed);
		if (m.matches() && !needed.equals(m.group(1)))
			searchTokens.add(m.group(1));
		for (final IPath path : getLibraryPaths(cpuVariant, cconfig)) {
			for (final String next : searchTokens) {
				final IPath search = path.append(next);
				if (search.toFile().exists()) {
					result = search.toOSString();
					break;
				}
			}
			if (result != null) {
				break;
			}
		}
		return result;
	}
	
	public boolean isTargetLibrary(final TargetCPU.Variant cpuVariant, final String library) {
		Boolean result = knownTargetLibraries.get(library);	//cache the result per library
		if (result == null) {
			// True when one of the default target library directories matches the library path as
			// a prefix; a bare relative name does not sit under those absolute directories.
			result = Iterables2.exists(getDefaultLibraryPaths(cpuVariant, null), Predicates2.isPrefixOf(new Path(library)));
			knownTargetLibraries.put(library, result);
		}
		return result;
	}

	private Iterable<IPath> getLibraryPaths(final TargetCPU.Variant cpuVariant, final ICConfigurationDescription cconfig) {
		final Iterable<IPath> userLibs;
		// A managed build takes paths from its tool options; any other build uses the
		// target-override directories.
		if (MBSUtil.isManagedBuild(cconfig)) {
			userLibs = getLibraryPathsFromSettings(cconfig);
		} else {
			userLibs = getTargetOverrideLibraryPaths(cpuVariant);
		}
		// User paths come first, so they take precedence in the first-match searches.
		return Iterables.concat(userLibs, getDefaultLibraryPaths(cpuVariant, null));
	}
	
	/**
	 * Each new iterator walks the tools and options again from the start.
	 */
	private Iterable<IPath> getLibraryPathsFromSettings(final ICConfigurationDescription cconfig) {
		final IConfiguration config = ManagedBuildManager.getConfigurationForDescription(cconfig);
		return new Iterable<IPath>() {
			@Override
			public Iterator<IPath> iterator() {
				/*-
				 * Iterate across all tools & options, spilling the paths as found.
				 */
				return new AbstractIterator<IPath>() {
					// Only the tools of the root folder's settings are examined.
					private Iterator<ITool> tools = Arrays.asList(config.getRootFolderInfo().getTools()).iterator();
					private Iterator<IOption> options; 
					private Iterator<String> paths;

					// A null result means the tools are used up and tells nextPaths to stop.
					private Iterator<IOption> nextOptions() {
						Iterator<IOption> result = null;
						if (tools.hasNext()) {
							result = Arrays.asList(tools.next().getOptions()).iterator();
						}
						return result;
					}
					
					private Iterator<String> nextPaths() {
						Iterator<String> result = null;
						// Keeps moving through options and tools until it finds a non-empty
						// LIBRARY_PATHS option or runs out, returning null at the end.
						while (result == null) {
							if (options == null || !options.hasNext()) {
								options = nextOptions();
							}
							if (options == null) {
								break;
							}
							while (options.hasNext()) {
								final IOption next = options.next();
								final int valueType;
								try {
									valueType = next.getValueType();
									if (valueType == IOption.LIBRARY_PATHS) {
										result = Arrays.asList(next.getLibraryPaths()).iterator();
										// Skipping empty lists means computeNext never calls next
										// on an empty iterator.
										if (!result.hasNext()) {
											//empty path list, skip
											result = null;
										}
										break;
									}
								} catch (final BuildException e) {
									BBTCorePlugin.log(IStatus.ERROR, "Failed to access build options.", e); //$NON-NLS-1$
								}
							}
						}
						return result;
					}

					@Override
					protected IPath computeNext() {
						IPath result = null;
						while (result == null) {
							if (paths == null || !paths.hasNext()) {
								// A null here marks the end of every tool's options, so iteration
								// ends.
								paths = nextPaths();
								if (paths == null) {
									result = endOfData();
									break;
								}
							}
							// Quotes are stripped and build macros resolved in the configuration's
							// context; if resolving fails, the unresolved string is used.
							String path = StringUtil.unquote(paths.next());
							try {
								path = ManagedBuildManager.getBuildMacroProvider().resolveValue(path, "", null/*delimiter*/, IBuildMacroProvider.CONTEXT_CONFIGURATION, config); //$NON-NLS-1$
							} catch (final BuildMacroException e) {
								BBTCorePlugin.log(IStatus.ERROR, NLS.bind("Failed to resolve path \"{0}\".", path), e); //$NON-NLS-1$
							}
							result = new Path(path);
						}
						return result;
					}
				}; 
			}			
		};
	}
	
	/**
	 * Resolve abstract paths using the toolchain provided for <code>cpuVariant</code>.
	 * 
	 * @param cpuVariant variant on which to base path portion of returned iterable
	 * @param qnxTarget prepended path (if not null specify toolchain location)
	 * @return the default target library paths below <code>qnxTarget</code>
	 */
	private Iterable<IPath> getDefaultLibraryPaths(final TargetCPU.Variant cpuVariant, IPath qnxTarget) {
		if (qnxTarget == null) {						
			// By default the base is the project's QNX target path followed by the variant key.
			qnxTarget = QNXIdePlugin.getQnxTargetPath(model.getProject()).append(cpuVariant.key());
		}
	
		final List<String> defaultTargetLibPaths = QNXIdePlugin.getDefaultTargetLibPath(model.getProject());
		final List<IPath> resolvedTargetLibPaths = new ArrayList<IPath>();
		// Each default relative library directory is appended to the base.
		for (final String path : defaultTargetLibPaths) {
			resolvedTargetLibPaths.add(qnxTarget.append(path));
		}
		
		return resolvedTargetLibPaths;
	}

	/**
	 * Resolve abstract paths below the target-override directory for <code>cpuVariant</code>.
	 * 
	 * @param cpuVariant variant on which to base path portion of returned iterable
	 * @return the default target library paths below the target-override directory
	 */
	private Iterable<IPath> getTargetOverrideLibraryPaths(final TargetCPU.Variant cpuVariant) {		
		// Replaces the last segment of the QNX target path with "target-override", then appends
		// the variant key.
		final IPath qnxTarget = QNXIdePlugin.getQnxTargetPath(model.getProject()).removeLastSegments(1).append("target-override").append(cpuVariant.key());		 //$NON-NLS-1$		
		return getDefaultLibraryPaths(cpuVariant, qnxTarget);		
	}	
}
