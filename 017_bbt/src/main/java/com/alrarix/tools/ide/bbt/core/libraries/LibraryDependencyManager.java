/*
 * Looks up the tablet SDK for a project and builds operations that add a library dependency to
 * that project. Each operation gets a function from (CPU variant, build variant) to a
 * LibraryDescriptor: a fixed SDK library, a library limited to one CPU, or a workspace library
 * project whose output folder is found from its makefile. Every operation made by one manager
 * shares a single summary object, which is created lazily and cleared by summarize(URL, boolean).
 * For project libraries, a post-action writes configuration references into this project. Static
 * helpers split library file names into base name, kind and SO version.
 */
package com.alrarix.tools.ide.bbt.core.libraries;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.alrarix.tools.bbt.core.BBTProjectNature;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.ide.bbt.internal.core.mbs.ArtifactType;
import com.alrarix.tools.ide.bbt.internal.core.mbs.BuildVariant;
import com.alrarix.tools.ide.bbt.internal.core.mbs.MBSUtil;
import com.alrarix.tools.ide.qde.managedbuilder.internal.core.templates.OutputKind;
import com.alrarix.tools.ide.qde.managedbuilder.internal.core.templates.QNXProjectLayout;
import com.alrarix.tools.ide.utils.target.TargetCPU;
import com.alrarix.tools.utils.Adaptables;
import com.alrarix.tools.utils.PathUtil;
import com.alrarix.tools.utils.collect.BinaryFunction;
import com.alrarix.tools.utils.collect.BinaryFunctions;

import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * A manager for performing the library dependency handling on a BlackBerry
 * project.
 */
public class LibraryDependencyManager {

	/**
	 * Group 1 is the base name and group 2 is the suffix. Group 3 is the SO version including its
	 * leading dot: "libfoo.so.1.2" gives "foo", "so.1.2" and ".1.2", while "libfoo.a" gives "foo",
	 * "a" and null. Each version segment must be a single digit, so "libfoo.so.10" does not match
	 * at all.
	 */
	private static final Pattern LIBNAME_PARSE_PATTERN = Pattern.compile("lib(.*)\\.(a|so((?:\\.\\d)+)?)");

	private final IBlackBerryTabletSDKDescriptor sdk;
	private final IProject project;
	/**
	 * Set only by getInstance(ICProjectDescription); otherwise null. When it is null, the
	 * reference post-action loads and stores this project's own writable description instead.
	 */
	private ICProjectDescription projDesc;

	/**
	 * Created lazily by getSummary() and passed to every operation this manager creates, so they
	 * all report into one summary.
	 */
	private AddLibraryDependencySummary summary;

	private LibraryDependencyManager(IBlackBerryTabletSDKDescriptor sdk, IProject project) {
		super();

		this.sdk = sdk;
		this.project = project;
	}

	/**
	 * Returns null when the registry has no SDK for the project, so callers must check the result.
	 */
	public static final LibraryDependencyManager getInstance(IProject project) {
		final IBlackBerryTabletSDKDescriptor sdk = IBlackBerryTabletSDKDescriptor.IRegistry.INSTANCE.getSDK(null, project);

		return (sdk != null) ? new LibraryDependencyManager(sdk, project) : null;
	}

	/**
	 * Keeps the caller's description so the reference post-action edits it in place rather than
	 * loading and saving a separate copy.
	 */
	public static final LibraryDependencyManager getInstance(ICProjectDescription projectDescription) {
		final IBlackBerryTabletSDKDescriptor sdk = IBlackBerryTabletSDKDescriptor.IRegistry.INSTANCE.getSDK(null, projectDescription.getProject());

		LibraryDependencyManager result = (sdk != null) ? new LibraryDependencyManager(sdk, projectDescription.getProject()) : null;
		if (result != null) {
			result.projDesc = projectDescription;
		}

		return result;
	}

	/**
	 * Uses the sdk argument, not the manager's own SDK. Returns an empty list when that SDK cannot
	 * be adapted to a descriptor provider.
	 */
	public Collection<LibraryDescriptor> getLibraries(IBlackBerryTabletSDKDescriptor sdk) {
		ILibraryDescriptorProvider provider = Adaptables.adapt(sdk, ILibraryDescriptorProvider.class);

		return (provider != null) ? provider.getLibraries() : Collections.<LibraryDescriptor>emptyList();
	}

	public Collection<LibraryCategory> getCategories(IBlackBerryTabletSDKDescriptor sdk) {
		ILibraryDescriptorProvider provider = Adaptables.adapt(sdk, ILibraryDescriptorProvider.class);

		return (provider != null) ? provider.getLibraryCategories() : Collections.<LibraryCategory>emptyList();
	}

	/**
	 * Accepts a project only if it is not this manager's project, has the BBT nature and its
	 * active configuration uses the QCC toolchain. It must also build a shared or static library,
	 * judged from the managed configuration or, for recursive make, from the discovered project
	 * layout.
	 */
	public Predicate<IProject> compatibleLibraryProjectPredicate() {
		return new Predicate<IProject>() {

			@Override
			public boolean apply(IProject input) {
				boolean result = false;

				if (!LibraryDependencyManager.this.project.equals(input) && BBTProjectNature.hasNature(input)) {
					ICProjectDescription projDesc = CCorePlugin.getDefault().getProjectDescription(input, false);
					ICConfigurationDescription activeCfg = (projDesc == null) ? null : projDesc.getActiveConfiguration();

					if (activeCfg != null) {
						ArtifactType artifactType = null;

						if (MBSUtil.isQCCToolchain(activeCfg)) {
							if (MBSUtil.isManagedBuild(activeCfg)) {
								// we have to inspect the configuration...
								final IConfiguration config = ManagedBuildManager.getConfigurationForDescription(activeCfg);

								artifactType = ArtifactType.SHLIB.matches(config) ? ArtifactType.SHLIB : ArtifactType.ARCHIVE
										.matches(config) ? ArtifactType.ARCHIVE : null;
							} else if (MBSUtil.isRecursiveMake(activeCfg)) {
								// or the project layout...
								try {
									// If layout discovery throws, artifactType stays null and the
									// project is rejected.
									final QNXProjectLayout layout = new QNXProjectLayout().discoverExisting(input);

									if (layout.getOutputs().contains(OutputKind.SHARED_LIB)) {
										artifactType = ArtifactType.SHLIB;
									} else if (layout.getOutputs().contains(OutputKind.STATIC_LIB)) {
										artifactType = ArtifactType.ARCHIVE;
									}
								} catch (CoreException e) {
									// it is not a project I can use
								}
							}

							// A QCC configuration that is neither managed nor recursive make
							// leaves artifactType null, so the result stays false.
							result = (artifactType == ArtifactType.SHLIB) || (artifactType == ArtifactType.ARCHIVE);
						}
					}
				}

				return result;
			}
		};
	}

	/**
	 * The filtered view re-runs the predicate, and its description lookups, each time it is
	 * iterated.
	 */
	public Iterable<IProject> getCompatibleLibraryProjects() {
		return Iterables.filter(Arrays.asList(ResourcesPlugin.getWorkspace().getRoot().getProjects()),
				compatibleLibraryProjectPredicate());
	}

	/**
	 * The constant function returns the same descriptor for every CPU and build variant pair.
	 */
	public AddLibraryDependencyOperation createAddLibraryDependencyOperation(LibraryDescriptor library) {
		AddLibraryDependencyOperation operation = new AddLibraryDependencyOperation(sdk, project, projDesc, BinaryFunctions.constant(library),
				getSummary());

		return operation;
	}

	public AddLibraryDependencyOperation createAddLibraryDependencyOperation(final TargetCPU.Variant cpuVariant, final LibraryDescriptor library) {
		AddLibraryDependencyOperation operation = new AddLibraryDependencyOperation(sdk, project, projDesc,
				new BinaryFunction<TargetCPU.Variant, BuildVariant, LibraryDescriptor>() {

					@Override
					public LibraryDescriptor apply(TargetCPU.Variant cpu, BuildVariant build) {
						// Every other CPU gets the EMPTY descriptor, whatever the build variant,
						// so only the chosen CPU links the library.
						return (cpu == cpuVariant) ? library : LibraryDescriptor.EMPTY;
					}
				}, getSummary());

		return operation;
	}

	/**
	 * Returns null when the library project has no CDT project description.
	 */
	public AddLibraryDependencyOperation createAddLibraryDependencyOperation(IProject library, final Iterable<? extends IContainer> includeFolders) {
		AddLibraryDependencyOperation operation = null;

		final ICProjectDescription desc = CCorePlugin.getDefault().getProjectDescription(library, false);
		if (desc != null) {
			final LibraryDescriptor.BuilderFactory libFactory = LibraryDescriptor.builderFactory();

			final MakefileLibraryScanner libraryHunter = new MakefileLibraryScanner(project, desc.getProject());
			final BinaryFunction<TargetCPU.Variant, BuildVariant, LibraryDescriptor> libFunction = new BinaryFunction<TargetCPU.Variant, BuildVariant, LibraryDescriptor>() {

				@Override
				public LibraryDescriptor apply(TargetCPU.Variant cpu, BuildVariant build) {
					// Each call starts a fresh builder named after the library project, carrying
					// the given include folders.
					final ProjectBuilder lib = libFactory.createBuilder(desc);

					lib.addName(desc.getProject().getName());
					lib.addIncludeFolders(includeFolders);

					// The scanner is consulted only when the variant added no library directories.
					// Its warnings are therefore recorded only on that path.
					lib.addVariant(cpu, build); // initialize library configurations (except libraries)
					if (!lib.hasLibraryDirs()) {
						// this is the magic of finding the libraries in the library's make file
						IPath libraryPath = libraryHunter.findVariant(cpu, build);
						if (libraryPath != null) {
							// we want the location of the *folder* that contains the library binary
							if (PathUtil.isWorkspaceLoc(libraryPath)) {
								// convert to a workspace-relative path
								libraryPath = PathUtil.workspaceRelativePath(libraryPath).removeLastSegments(1);
								libraryPath = PathUtil.workspaceLoc(libraryPath);
							} else {
								// guess that the search path variable was absolute
								libraryPath = libraryPath.removeLastSegments(1);
							}

							lib.addLibraryDir(libraryPath.toString());
						}

						lib.addWarnings(libraryHunter.getWarnings());
					}

					return lib.build();
				}
			};

			// The post-action runs after the operation and links this project's configurations to
			// the matching configurations of the library project.
			operation = new AddLibraryDependencyOperation(sdk, project, projDesc, BinaryFunctions.memoize(libFunction), getSummary());

			// add a post-action to set up the project references
			operation.addPostAction(createProjectReferences(desc));
		}

		return operation;
	}

	private IWorkspaceRunnable createProjectReferences(final ICProjectDescription library) {
		final String libraryName = library.getProject().getName();
		// This builder is used only to look up the library's configurations by CPU and build
		// variant, or by name.
		final ProjectBuilder libraryBuilder = LibraryDescriptor.builderFactory().createBuilder(library);

		return new IWorkspaceRunnable() {

			{
				// The instance initializer fills the summary when the runnable is created, whether
				// or not run is ever called.
				summarize(getSummary());
			}

			private ICProjectDescription getMyProjectDesc() {
				// Passing true to getProjectDescription asks CDT for a writable description, which
				// run later saves.
				return (projDesc != null) ? projDesc : CCorePlugin.getDefault().getProjectDescription(project, true);
			}

			@Override
			public void run(IProgressMonitor monitor) throws CoreException {
				ICProjectDescription me = getMyProjectDesc();

				for (ICConfigurationDescription ownConfigDesc : me.getConfigurations()) {
					IConfiguration libraryConfig = findMatchingConfiguration(libraryBuilder, ownConfigDesc);
					String referencedConfigID = (libraryConfig == null) ? null : libraryConfig.getId();

					// The existing references are copied before adding this library, so references
					// to other projects survive and an older entry for the same library is
					// replaced. A null ID is used when no configuration matched; the summary
					// reports that case as the active configuration.
					Map<String, String> references = Maps.newHashMap(ownConfigDesc.getReferenceInfo());
					references.put(libraryName, referencedConfigID);

					ownConfigDesc.setReferenceInfo(references);
				}

				// A description supplied through getInstance is not saved here; only one loaded by
				// this runnable is stored.
				if (me != projDesc) {
					// not defaulted to active descriptor: need store the references
					CCorePlugin.getDefault().setProjectDescription(project, me);
				}
			}

			private void summarize(AddLibraryDependencySummary summary) {
				for (ICConfigurationDescription ownConfigDesc : getMyProjectDesc().getConfigurations()) {
					IConfiguration libraryConfig = findMatchingConfiguration(libraryBuilder, ownConfigDesc);
					String referencedConfigName = (libraryConfig == null) ? "the active configuration" : NLS.bind("configuration \"{0}\"",
							libraryConfig.getName());
					summary.getProjectReference(libraryName).addReference(ownConfigDesc.getName(), referencedConfigName);
				}
			}
		};
	}

	/**
	 * Managed configurations are matched by CPU and build variant, other configurations by equal
	 * name. Returns null when the CPU is null, the variant is unknown or nothing matches.
	 */
	private static IConfiguration findMatchingConfiguration(final ProjectBuilder libraryBuilder, ICConfigurationDescription ownConfigDesc) {
		IConfiguration libraryConfig = null;

		if (MBSUtil.isManagedBuild(ownConfigDesc)) {
			final IConfiguration ownConfig = ManagedBuildManager.getConfigurationForDescription(ownConfigDesc);
			final TargetCPU.Variant ownCpu = MBSUtil.getCPU(ownConfig);
			final BuildVariant ownVariant = MBSUtil.getBuildVariant(ownConfig);

			if (!ownCpu.isNull() && (ownVariant != null)) {
				// same CPU and build variants in my library
				libraryConfig = libraryBuilder.findConfiguration(ownCpu, ownVariant);
			}
			// else, cannot find a reference for this configuration
		} else {
			final ICConfigurationDescription libraryConfigDesc = libraryBuilder.getProjectDescription().getConfigurationByName(
					ownConfigDesc.getName());

			if (libraryConfigDesc != null) {
				libraryConfig = ManagedBuildManager.getConfigurationForDescription(libraryConfigDesc);
			}
		}

		return libraryConfig;
	}

	private AddLibraryDependencySummary getSummary() {
		// The first call also records this project as the first summary item.
		if (summary == null) {
			summary = new AddLibraryDependencySummary();
			summary.addItem(new AddLibraryDependencySummary.ProjectKind(project));
		}

		return summary;
	}

	/**
	 * Generates a textual summary of actions taken by this manager's operations
	 * and resets our summary.
	 * 
	 * @param stylesheet
	 *            optional stylesheet (in text format) to apply to generate
	 *            formatted report
	 * @param noHtml
	 *            if {@code true}, then generate a plain-text report
	 * 
	 * @return the summary report of actions taken
	 */
	public String summarize(URL stylesheet, boolean noHtml) {
		String result = getSummary().report(stylesheet, noHtml);
		// Clearing the field makes the next getSummary() call start a new summary that contains
		// only the project item.
		this.summary = null; // generate summary exactly once

		return result;
	}

	/**
	 * Returns the name unchanged when it does not match: "libfoo.so.1" gives "foo", but "foo.dll"
	 * stays "foo.dll".
	 */
	public static String getLibname(String filename) {
		String result = filename;

		Matcher m = LIBNAME_PARSE_PATTERN.matcher(filename);
		if (m.matches()) {
			result = m.group(1);
		}

		return result;
	}

	/**
	 * The result keeps its leading dot: "libfoo.so.1.2" gives ".1.2". Both "libfoo.so" and
	 * "libfoo.a" give null.
	 */
	public static String getSOVersionNumber(String filename) {
		Matcher m = LIBNAME_PARSE_PATTERN.matcher(filename);
		return (m.matches()) ? m.group(3) : null;
	}

	public static boolean hasSOVersionNumber(String filename) {
		return (getSOVersionNumber(filename) != null);
	}

	/**
	 * True only when the whole name matches the pattern with suffix "a", as in "libfoo.a".
	 */
	public static boolean isArchive(String filename) {
		Matcher m = LIBNAME_PARSE_PATTERN.matcher(filename);
		if (m.matches() && "a".equals(m.group(2))) {
			return true;
		}
		return false;
	}
}
