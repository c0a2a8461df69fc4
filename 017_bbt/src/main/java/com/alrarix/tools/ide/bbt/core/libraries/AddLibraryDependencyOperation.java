/*
 * Adds a library's link names, library directories and include directories to the project's C/C++
 * build configurations. It then records the shared libraries those configurations need in the
 * project's BAR descriptor. The library data for each configuration comes from a function of CPU
 * variant and build variant. run resets the status and updates the configurations, saving the
 * project description only when none was supplied. It then queues the BAR descriptor update behind
 * any caller-added post actions. Those actions run later in a workspace job that join can wait on,
 * and a summary given to the constructor is filled first with the same items without changing
 * anything.
 */
package com.alrarix.tools.ide.bbt.core.libraries;

import com.google.common.base.Functions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Suppliers;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorResource;
import com.alrarix.tools.bbt.appdescriptor.Configuration;
import com.alrarix.tools.bbt.core.model.BlackBerryTabletXML;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.xml.core.model.IAppDescriptorModelReference;
import com.alrarix.tools.bbt.xml.core.model.PathResolvers;
import com.alrarix.tools.bbt.xml.internal.core.model.AppDescriptorModelManager;
import com.alrarix.tools.ide.bbt.internal.core.BBTCorePlugin;
import com.alrarix.tools.ide.bbt.internal.core.mbs.BuildVariant;
import com.alrarix.tools.ide.bbt.internal.core.mbs.MBSUtil;
import com.alrarix.tools.ide.bbt.internal.core.model.AppDescriptorModel;
import com.alrarix.tools.ide.bbt.internal.core.model.RequiredLibrariesDependencyAnalyzer;
import com.alrarix.tools.ide.utils.target.TargetCPU;
import com.alrarix.tools.ide.utils.target.TargetCPU.Variant;
import com.alrarix.tools.utils.PathUtil;
import com.alrarix.tools.utils.collect.BinaryFunction;
import com.alrarix.tools.utils.collect.Functions2;
import com.alrarix.tools.utils.collect.Iterables2;

import java.io.IOException;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Queue;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;

public class AddLibraryDependencyOperation implements IWorkspaceRunnable {

	private final IBlackBerryTabletSDKDescriptor sdk;
	private final IProject project;
	private final ICProjectDescription projDesc;
	/**
	 * Maps a CPU variant and a build variant to the library to add; each getter below calls it
	 * again, so one configuration can call it several times.
	 */
	private final BinaryFunction<? super Variant, ? super BuildVariant, ? extends LibraryDescriptor> libraryFunction;
	/**
	 * Runnables executed after the configuration update, oldest first. The queue object is also
	 * the job family key that join waits on.
	 */
	private final Queue<IWorkspaceRunnable> postActions = Lists.newLinkedList();
	/**
	 * Reset to OK at the start of each run, and replaced by the status of any CoreException that
	 * run rethrows.
	 */
	private IStatus status = Status.OK_STATUS;

	AddLibraryDependencyOperation(IBlackBerryTabletSDKDescriptor sdk, IProject project, ICProjectDescription projDesc,
			BinaryFunction<? super Variant, ? super BuildVariant, ? extends LibraryDescriptor> libraryFunction,
			AddLibraryDependencySummary summary) {
		this.sdk = sdk;
		this.project = project;
		this.projDesc = projDesc;
		this.libraryFunction = libraryFunction;

		// The summary is built here, from the project's current description, before run changes
		// anything; a null summary skips that step.
		if (summary != null) {
			summarize(summary);
		}
	}

	public IBlackBerryTabletSDKDescriptor getSDK() {
		return sdk;
	}

	public IProject getProject() {
		return project;
	}

	public LibraryDescriptor getLibrary(Variant cpu, BuildVariant build) {
		return libraryFunction.apply(cpu, build);
	}

	protected Iterable<String> getLibnames(Variant cpu, BuildVariant build) {
		return getLibrary(cpu, build).getLibnames();
	}

	protected Iterable<String> getLibraryDirectories(Variant cpu, BuildVariant build) {
		return getLibrary(cpu, build).getLibraryDirs();
	}

	protected Iterable<String> getIncludeDirectories(Variant cpu, BuildVariant build) {
		return getLibrary(cpu, build).getIncludeDirs();
	}

	/**
	 * Turns link names into shared object names; for example, "png" gets ".so" appended and then
	 * "lib" prepended, giving "libpng.so". The result is a lazy view over the input.
	 */
	protected Iterable<String> getNeededs(Iterable<String> libnames) {
		return Iterables.transform(
				libnames,
				Functions.compose(Functions2.prepend("lib"), //$NON-NLS-1$
						Functions2.append(".so"))); //$NON-NLS-1$
	}

	/**
	 * Keeps a link name unless the analyzer resolves it, for this CPU and configuration, to a file
	 * that LibraryDependencyManager.isArchive accepts, so static archives are never listed as
	 * needed shared objects.
	 */
	protected Iterable<String> getNeededs(final Variant cpu,
			final BuildVariant build, final RequiredLibrariesDependencyAnalyzer analyzer, final ICConfigurationDescription config) {

		return getNeededs(Iterables.filter(getLibnames(cpu, build), new Predicate<String>() {
			@Override
			public boolean apply(String input) {
				//Don't filter out resolved so libs
				IPath resolved = analyzer.resolveLibname(cpu, config, input);

				if (resolved != null && LibraryDependencyManager.isArchive(resolved.lastSegment())) {
					return false;
				}
				return true;
			}
		}));
	}

	/**
	 * Returns this for chaining. Actions queued before run execute in order, ahead of the BAR
	 * descriptor update that run appends.
	 */
	public AddLibraryDependencyOperation addPostAction(IWorkspaceRunnable postAction) {
		postActions.offer(postAction);
		return this;
	}

	@Override
	public void run(IProgressMonitor pmon) throws CoreException {
		// Reset so that a successful run does not report an earlier failure.
		this.status = Status.OK_STATUS;
		try {
			doRun(pmon);
		} catch (CoreException e) {
			this.status = e.getStatus();
			throw e;
		}
	}

	public final IStatus getStatus() {
		return status;
	}

	/**
	 * A description passed to the constructor serves both reads and writes; otherwise CDT is asked
	 * for one, writable only when the caller will change it.
	 */
	private ICProjectDescription getProjectDescription(boolean writable) {
		return projDesc != null ?
				projDesc :
				CCorePlugin.getDefault().getProjectDescription(getProject(), writable);
	}

	private boolean hasProjDesc() {
		return projDesc != null;
	}

	private void doRun(IProgressMonitor pmon) throws CoreException {
		// With no description there is nothing to update, so the run ends before the BAR
		// descriptor is read.
		ICProjectDescription projDesc = getProjectDescription(true);

		if(projDesc == null) {
			return;
		}
		// The model reference is acquired only when the descriptor file exists; the runnable built
		// by handleBARDescriptor releases it after running.
		IAppDescriptorModelReference appRef = null;
		BlackBerryTabletXML barDescriptor = sdk.getBlackBerryTabletXML(getProject());
		if (barDescriptor != null && barDescriptor.getFile() != null && barDescriptor.getFile().exists()) {
			appRef = AppDescriptorModelManager.INSTANCE.getModel(barDescriptor.getFile());
		}

		// One tick for the configuration work, one more when the SDK reports a descriptor, plus
		// one per queued caller action; a descriptor with two actions gives 4.
		SubMonitor monitor = SubMonitor.convert(pmon,
				(barDescriptor != null ? 2 : 1) + postActions.size());

		ICConfigurationDescription active = projDesc.getActiveConfiguration();
		// The active configuration alone decides between managed and makefile handling, but either
		// path then walks every configuration.
		if (MBSUtil.isManagedBuild(active)) {
			handleManagedProject(projDesc, monitor.newChild(1));
		} else {
			handleMakefileProject(projDesc, monitor.newChild(1));
		}

		// Only a description fetched here is written back; a supplied one is not saved by this
		// operation.
		if (!hasProjDesc()) {
			CCorePlugin.getDefault().setProjectDescription(getProject(), projDesc);
		}

		if (appRef != null) {
			// Offered after the caller's actions, so it runs last.
			postActions.offer(handleBARDescriptor(appRef));
		}

		if (!postActions.isEmpty()) {
			// The actions run later in a scheduled job, so run returns before they finish; callers
			// wait with join.
			executePostActions(monitor.newChild(postActions.size()));
		}
	}


	/**
	 * Waits on the job family keyed by the postActions queue, which matches the job scheduled by
	 * executePostActions.
	 */
	public void join(IProgressMonitor monitor) throws InterruptedException {
		Job.getJobManager().join(postActions, monitor);
	}

	private void executePostActions(IProgressMonitor pmon) throws CoreException {
		WorkspaceJob job = new WorkspaceJob("Add Library Dependency") {
			private final IWorkspace ws = getProject().getWorkspace();

			{
				// Holding the workspace root as scheduling rule keeps other workspace-root-rule
				// jobs out while the actions run.
				setRule(ws.getRoot());
			}

			@Override
			public boolean belongsTo(Object family) {
				// Family membership is identity with this operation's queue, which is how join
				// finds the job.
				return (family == postActions);
			}

			@Override
			public IStatus runInWorkspace(IProgressMonitor pmon) throws CoreException {
				SubMonitor monitor = SubMonitor.convert(pmon, postActions.size());

				// Polls until the queue is empty, so each action runs once and the queue ends
				// drained; each one runs as its own workspace operation.
				for (IWorkspaceRunnable next = postActions.poll(); next != null; next = postActions.poll()) {
					ws.run(next, monitor.newChild(1));
				}
				monitor.done();

				return Status.OK_STATUS;
			}
		};
		job.schedule();
	}

	private void handleManagedProject(ICProjectDescription projDesc, IProgressMonitor monitor) throws CoreException {
		for (ICConfigurationDescription cconfig : projDesc.getConfigurations()) {
			IConfiguration config = ManagedBuildManager.getConfigurationForDescription(cconfig);
			TargetCPU.Variant cpu = MBSUtil.getCPU(config);
			BuildVariant build = MBSUtil.getBuildVariant(config);

			// Configurations with a null CPU variant or no build variant are skipped, and their
			// settings are left unchanged.
			if (!cpu.isNull() && build != null) {
				addBuildMetadata(config, cpu, build);
			}
		}
	}

	private void handleMakefileProject(ICProjectDescription projDesc, IProgressMonitor monitor) throws CoreException {
		for (ICConfigurationDescription cconfig : projDesc.getConfigurations()) {
			Variant cpu = MBSUtil.getCPU(cconfig);

			if (!cpu.isNull()) {
				// The build variant comes from MBSUtil.isDebug, so here it is never null and only
				// the CPU variant can exclude a configuration.
				BuildVariant build = MBSUtil.isDebug(cconfig) ? BuildVariant.DEBUG : BuildVariant.RELEASE;
				IConfiguration config = ManagedBuildManager.getConfigurationForDescription(cconfig);
				addBuildMetadata(config, cpu, build);
			}
		}
	}

	private void addBuildMetadata(IConfiguration config, TargetCPU.Variant cpuVariant, BuildVariant buildVariant) {

		// Each of the three getters calls libraryFunction again for the same CPU and build pair.
		MBSUtil.addLibraries(config, getLibnames(cpuVariant, buildVariant));
		MBSUtil.addLibraryPath(config, getLibraryDirectories(cpuVariant, buildVariant));
		MBSUtil.addIncludePath(config, getIncludeDirectories(cpuVariant, buildVariant));
	}

	/**
	 * The try/finally releases the model reference even when the update throws.
	 */
	private IWorkspaceRunnable handleBARDescriptor(final IAppDescriptorModelReference appRef) {
		return new IWorkspaceRunnable() {
			@Override
			public void run(IProgressMonitor monitor) throws CoreException {
				try {
					handleBARDescriptor(appRef, monitor);
				} finally {
					appRef.release();
				}
			}
		};
	}

	protected void handleBARDescriptor(final IAppDescriptorModelReference appRef, IProgressMonitor monitor) throws CoreException {

		AppDescriptorModel model = new AppDescriptorModel(
				Suppliers.ofInstance(getProject()),
				PathResolvers.getInstance(getProject()));

		// A read-only description is enough, because it is only used to look up build
		// configurations by name.
		ICProjectDescription projDesc = getProjectDescription(false);
		RequiredLibrariesDependencyAnalyzer analyzer = (RequiredLibrariesDependencyAnalyzer) model.getAssetDependencyAnalyzer();

		// One context map is shared by the missing-dependency computations of all descriptor
		// configurations.
		Map<Object, Object> context = Maps.newHashMap();

		// A model that was not loaded is loaded here and unloaded at the end, so the reference is
		// left as it was found.
		boolean wasLoaded = appRef.isLoaded();

		if (wasLoaded == false) {
			try {
				appRef.load(null);
			} catch (IOException e) {
				throw new CoreException(BBTCorePlugin.status(IStatus.ERROR, "Failed to load BAR descriptor file.", e));
			}
		}

		AppDescriptorResource resource = (AppDescriptorResource) appRef.get();
		AppDescriptor root = resource.getAppDescriptor();
		// Records whether edits were already pending. Only a resource that this method turned
		// dirty is saved, so pending edits from elsewhere are not written out.
		boolean wasDirty = resource.isModified();
		for (Configuration ownConfig : root.getConfigurations()) {
			if (ownConfig == null)
				continue;
			// The descriptor configuration's platform architecture literal selects the CPU
			// variant; a null variant skips the configuration below.
			Variant ownCpu = TargetCPU.variantForKey(ownConfig.getPlatformArchitecture().getLiteral());
			// DEBUG is only a default; a descriptor configuration with no build configuration of
			// the same name is skipped by the check below anyway.
			BuildVariant ownBuild = BuildVariant.DEBUG;

			IConfiguration ownMbsConfig = MBSUtil.getConfiguration(projDesc, ownConfig.getName());
			if (ownMbsConfig != null) {
				ownBuild = MBSUtil.getBuildVariant(ownMbsConfig);
			}

			if (!ownCpu.isNull() && ownBuild != null && ownMbsConfig != null) {
				ICConfigurationDescription cconfig = ManagedBuildManager.getDescriptionForConfiguration(ownMbsConfig);
				Iterable<String> neededs = getNeededs(ownCpu, ownBuild, analyzer, cconfig);
				// Copied into a list so that bare names can be replaced in place.
				List<String> missing = Lists.newArrayList(analyzer.computeMissingDependencies(neededs, ownCpu, ownConfig, context));

				String libPath = null;

				ListIterator<String> iter = missing.listIterator();
				while(iter.hasNext()) {
					String lib = iter.next();

					//If one of the missing deps is just a .so name search for the first
					//valid library path we can find. If we don't find one, return the .so
					//name as is. The user is then responsible for manually specifying the .so
					//path.
					if(new Path(lib).segmentCount() == 1) {
						// The directory lookup runs at most once per descriptor configuration. For
						// example, directory "lib/arm" turns "libpng.so" into "lib/arm/libpng.so";
						// with no directory, the name stays bare.
						if(libPath == null) {
							libPath = Iterables2.any(
									getLibraryDirectories(ownCpu, ownBuild),
									Predicates.<String> alwaysTrue());
						}
						if(libPath != null) {
							iter.set(PathUtil.append(libPath, lib));
						}
					}
				}
				// All missing entries are passed on, since the always-true predicate rejects none.
				model.addRequiredDependencies(
						missing,
						ownConfig,
						Predicates.<String> alwaysTrue());
			}
		}
		boolean isDirty = resource.isModified();
		if (wasDirty == false && isDirty) {
			try {
				appRef.save();
			} catch (IOException e) {
				// A save failure is logged rather than thrown, so the unload below still happens.
				BBTCorePlugin.error("Failed to save BAR descriptor file.", e);
			}
		}
		if (wasLoaded == false) {
			appRef.unload();
		}
	}
	
	/**
	 * Runs from the constructor and only reads. It uses the same managed or makefile choice and
	 * configuration filter as doRun, so the summary lists what run would add, plus one BAR
	 * descriptor item when that file exists.
	 */
	private void summarize(AddLibraryDependencySummary summary) {
		ICProjectDescription projDesc = getProjectDescription(false);
		ICConfigurationDescription active = projDesc.getActiveConfiguration();
		
		if (MBSUtil.isManagedBuild(active)) {
			summarizeManagedProject(summary, projDesc);
		} else {
			summarizeMakefileProject(summary, projDesc);
		}

		BlackBerryTabletXML barDescriptor = sdk.getBlackBerryTabletXML(project);
		if (barDescriptor != null && barDescriptor.getFile() != null && barDescriptor.getFile().exists()) {
			summary.addItem(new AddLibraryDependencySummary.UpdateBARDescriptor());
		}
	}

	private void summarizeManagedProject(AddLibraryDependencySummary summary, ICProjectDescription projDesc) {
		for (ICConfigurationDescription cconfig : projDesc.getConfigurations()) {
			IConfiguration config = ManagedBuildManager.getConfigurationForDescription(cconfig);
			TargetCPU.Variant cpu = MBSUtil.getCPU(config);
			BuildVariant build = MBSUtil.getBuildVariant(config);

			if (!cpu.isNull() && build != null) {
				summarize(summary, config, cpu, build);
			}
		}
	}
	
	private void summarizeMakefileProject(AddLibraryDependencySummary summary, ICProjectDescription projDesc) {
		for (ICConfigurationDescription cconfig : projDesc.getConfigurations()) {
			Variant cpu = MBSUtil.getCPU(cconfig);

			if (!cpu.isNull()) {
				BuildVariant build = MBSUtil.isDebug(cconfig) ? BuildVariant.DEBUG : BuildVariant.RELEASE;
				IConfiguration config = ManagedBuildManager.getConfigurationForDescription(cconfig);
				summarize(summary, config, cpu, build);
			}
		}
	}
	
	
	/**
	 * Adds one item per link name, library directory, include directory and warning. This code
	 * does not merge them, so two configurations that both list "png" add two Libname items.
	 */
	private void summarize(AddLibraryDependencySummary summary, IConfiguration config, Variant cpuVariant,
			BuildVariant buildVariant) {
		LibraryDescriptor libraryDesc = getLibrary(cpuVariant, buildVariant);
		for (String next : libraryDesc.getLibnames()) {
			summary.addItem(new AddLibraryDependencySummary.Libname(next));
		}
		
		for (String next : libraryDesc.getLibraryDirs()) {
			summary.addItem(new AddLibraryDependencySummary.LibraryPath(next));
		}
		
		for (String next : libraryDesc.getIncludeDirs()) {
			summary.addItem(new AddLibraryDependencySummary.IncludePath(next));
		}
		
		for (String next : libraryDesc.getWarnings()) {
			summary.addItem(new AddLibraryDependencySummary.Warning(next));
		}
	}
}
