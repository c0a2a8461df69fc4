/*
 * Launches a BAR-packaged project on a tablet target. It resolves the build configuration, SDK,
 * packager and deployer, then packages a BAR. It can sync changed assets directly into the
 * installed app directory on the device, and it installs, launches and holds the app through the
 * deployer. launch wraps doLaunch with delegate and participant notifications. doLaunch calls init
 * once, guarded by the initialized flag, and then initPackager, packageBar and syncFiles, which
 * read the fields init sets (configDesc, bbtConfig, sdk, packager, deployer, entryPoint, assets).
 * The upload mode read in the constructor decides which of these steps run. Device info and target
 * configuration are looked up lazily and cached in fields, and verifyArchitecture and
 * verifyVersions return statuses instead of throwing.
 */
package com.alrarix.tools.ide.bbt.debug.core.internal.launch;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.alrarix.tools.bbt.core.deployment.BarDeployerTool;
import com.alrarix.tools.bbt.core.deployment.DeviceInfo;
import com.alrarix.tools.bbt.core.model.BlackBerryTabletXML;
import com.alrarix.tools.bbt.core.packaging.AbstractBarPackagerTool;
import com.alrarix.tools.bbt.core.packaging.BBTAsset;
import com.alrarix.tools.bbt.core.sdk.IBBTConfiguration;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.core.sdk.SDKToolResult;
import com.alrarix.tools.bbt.core.targets.ITarget;
import com.alrarix.tools.bbt.core.targets.TargetUtil;
import com.alrarix.tools.bbt.internal.core.packaging.BARManifest;
import com.alrarix.tools.bbt.internal.core.utils.BlackberryTabletSDKUtils;
import com.alrarix.tools.ide.bbt.core.BBTNativeSDK;
import com.alrarix.tools.ide.bbt.core.packaging.INativeAsset;
import com.alrarix.tools.ide.bbt.debug.core.BBTDebugCore;
import com.alrarix.tools.ide.bbt.debug.core.LaunchTracing;
import com.alrarix.tools.ide.bbt.internal.core.mbs.MBSUtil;
import com.alrarix.tools.ide.bbt.target.core.BBTTargetPreferences;
import com.alrarix.tools.ide.bbt.target.core.internal.BBTTargetConfiguration;
import com.alrarix.tools.ide.bbt.target.core.internal.BBTTargetDescriptor;
import com.alrarix.tools.ide.qde.debug.core.IQDELaunchParticipant;
import com.alrarix.tools.ide.qde.debug.core.IQNXProcess;
import com.alrarix.tools.ide.qde.debug.core.QDEDebugCorePlugin;
import com.alrarix.tools.ide.qde.debug.core.QDELaunchUtils;
import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunch;
import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunchToolDelegate;
import com.alrarix.tools.ide.qde.debug.core.launch.QDELaunchStage;
import com.alrarix.tools.ide.target.core.ITargetConfiguration;
import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.TargetCorePlugin;
import com.alrarix.tools.ide.utils.target.TargetCPU;
import com.alrarix.tools.ide.utils.target.TargetFileInputStream;
import com.alrarix.tools.ide.utils.target.TargetServiceFile;
import com.alrarix.tools.utils.ExtendedVersion;
import com.alrarix.tools.utils.VersionDelta;
import com.alrarix.tools.utils.VersionSegment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.model.IBinary;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.dsf.gdb.launching.LaunchUtils;
import org.eclipse.cdt.utils.CommandLineUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.osgi.util.NLS;

/**
 * One instance serves one launch and keeps mutable state between steps, so init must have run
 * before any packaging, syncing or deploying method is called.
 */
public class BBTLauncher {

	/**
	 * The minimum packager version that supports the target file map needed for
	 * syncing assets.
	 */
	private static final String PACKAGER_COMPATIBILITY_TARGET_FILE_MAP_VERSION = "1.6";
	/**
	 * Target platform versions that isTrunkTarget treats as trunk SDKs; a version matches when its
	 * first three segments equal one of these.
	 */
	private static final Set<ExtendedVersion> QNX_TARGET_TRUNK_VERSIONS = Sets.newHashSet(
			ExtendedVersion.parseString("127.0.1"),
			ExtendedVersion.parseString("10.0.99"));
	/**
	 * Device OS major segments that send compareVersions down its trunk-device branch.
	 */
	private static final Set<VersionSegment> QNX_DEVICE_TRUNK_MAJOR_VERSIONS = Sets
			.newHashSet(new VersionSegment("126"), new VersionSegment("127"));
	/**
	 * The maximum allowed difference between the SDK and device build qualifiers.
	 */
	private static final int QNX_TARGET_VERSION_VARIANCE = 10;

	/**
	 * Keeps only the manifest keys that syncFiles compares value by value: any key matching
	 * Archive-Asset-* and the exact key Entry-Point are dropped, so Package-Name is kept while
	 * Archive-Asset-Name is left to the per-file hash comparison.
	 */
	private static final Predicate<String> STRICT_MANIFEST_PROPERTIES = new Predicate<String>() {
		public boolean apply(String key) {
			return !key.matches("^Archive-Asset-.*$") && !"Entry-Point".equals(key);
		}
	};

	/**
	 * Overwritten in the constructor from the launch configuration; doLaunch knows upload_sync,
	 * upload_only, upload, upload_clean, package_only and not_upload, and any other string uploads
	 * and launches without repackaging unless the BAR file is missing.
	 */
	private String uploadMode = "upload_sync";

	private final IQDELaunch launch;
	private final ILaunchConfigurationWorkingCopy configCopy;
	private final BBTTargetDescriptor descriptor;
	private final String launchMode;
	private final List<IQDELaunchToolDelegate> toolDelegates;

	private Path workingDirectory;
	private String programName;
	private String configName;

	private ICConfigurationDescription configDesc;
	private IBBTConfiguration bbtConfig;
	private IBlackBerryTabletSDKDescriptor sdk;
	private AbstractBarPackagerTool packager;
	/**
	 * Archive path to local file path, filled only by a sync packaging run; it is null until then,
	 * and a null map makes doLaunch fall back to a full install.
	 */
	private Map<String, String> targetFileMap;
	private boolean isDebugMode;
	private BBTAsset entryPoint;
	private IPath binary;
	private ArrayList<BBTAsset> assets;
	private BarDeployerTool deployer;
	/**
	 * Set at the end of init so that doLaunch runs init only once.
	 */
	private boolean initialized;
	/**
	 * Set by compareVersions from the device OS version string; null until verifyVersions reaches
	 * that comparison.
	 */
	private ExtendedVersion deviceVersion;
	/**
	 * Resolved lazily by getTargetConfiguration and then reused; getDeviceInfo also writes device
	 * info into it.
	 */
	private BBTTargetConfiguration targetConfiguration;
	/**
	 * Cache for getDeviceInfo; it stays null after a failed query, so the next call asks the
	 * device again.
	 */
	private DeviceInfo fDeviceInfo;

	/**
	 * Reads the upload mode from the launch configuration and keeps upload_sync if that read
	 * throws. It resets the trace timer so traced timings count from this launcher's creation.
	 */
	public BBTLauncher(IQDELaunch launch, ILaunchConfigurationWorkingCopy configCopy, BBTTargetDescriptor descriptor,
			String launchMode, List<IQDELaunchToolDelegate> toolDelegates) {
		this.launch = launch;
		this.configCopy = configCopy;
		this.descriptor = descriptor;
		this.launchMode = launchMode;
		this.toolDelegates = toolDelegates;

		// check the upload mode
		try {
			uploadMode = configCopy.getAttribute("com.alrarix.tools.ide.bbt.debug.core.upload",
					"upload_sync");
		} catch (CoreException e) {
			// fall back to the default upload mode
		}

		LaunchTracing.resetTimer();
	}

	public String getUploadMode() {
		return uploadMode;
	}

	/**
	 * Drops the first segment of the configured packaging path and appends the rest plus the entry
	 * point name to the project location. For example, a packaging path a/b and entry point app
	 * give <location>/b/app.bar. It needs init to have set entryPoint and configDesc.
	 */
	protected String getBarFilePath() {
		String name = entryPoint.getName() + ".bar";
		IPath basePath = BBTLaunchConfigurationAttributes.getBARPackagingPath(configCopy, configDesc)
				.removeFirstSegments(1);
		final String barPath = getProject().getLocation().append(basePath).append(name).toString();
		return barPath;
	}

	public final IProject getProject() {
		return launch.getProject().getProject();
	}

	/**
	 * Splits 110 ticks as 2 for pre-launch delegates, 96 for doLaunch, 2 for post-launch delegates
	 * and 10 for the FINISHED participants. Any exception, including the
	 * OperationCanceledException doLaunch uses to end package-only or upload-only runs, is
	 * reported to participants as ABORTED before it propagates.
	 */
	public void launch(IProgressMonitor monitor) throws CoreException {

		SubMonitor progress = SubMonitor.convert(monitor, 110);
		progress.setTaskName("Launching " + launch.getLaunchConfiguration().getName());

		boolean launchFinished = false;
		try {

			QDELaunchUtils.notifyDelegates(configCopy, launch, QDELaunchStage.PRE_LAUNCH, toolDelegates,
					progress.newChild(2));
			doLaunch(progress.newChild(96));
			QDELaunchUtils.notifyDelegates(configCopy, launch, QDELaunchStage.POST_LAUNCH, toolDelegates,
					progress.newChild(2));
			QDELaunchUtils.notifyParticipants(configCopy, launch, IQDELaunchParticipant.LaunchStage.FINISHED,
					getTargetConfiguration(), QDELaunchUtils.getSessionType(configCopy, launchMode),
					progress.newChild(10));
			launchFinished = true;

		} finally {

			// launchFinished is only true when every stage completed, so the abort notice goes out
			// exactly when the try block threw.
			if (!launchFinished) {
				QDELaunchUtils.notifyParticipants(configCopy, launch, IQDELaunchParticipant.LaunchStage.ABORTED,
						getTargetConfiguration(), QDELaunchUtils.getSessionType(configCopy, launchMode), progress);
			}

			monitor.done();
		}
	}

	/**
	 * Runs the whole deploy sequence for one launch. It packages as the mode requires, terminates
	 * running copies, tries a file-level sync, optionally uninstalls, installs and launches, and
	 * then attaches a process object for the new PID to the launch.
	 */
	protected void doLaunch(IProgressMonitor monitor) throws CoreException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);

		LaunchTracing.trace("BBTLauncher.doLaunch started");

		if (!initialized) {
			init(progress.newChild(10));
		}

		// decide which action we need based on upload mode
		boolean needUpload = true;
		boolean needUninstallFirst = false;
		boolean needPackaging = true;
		boolean syncBar = false;
		boolean needLaunch = true;

		if ("not_upload".equals(uploadMode)
				|| "package_only".equals(uploadMode)) {
			needUpload = false;
		}
		if ("upload_clean".equals(uploadMode)) {
			needUninstallFirst = true;
		}
		if (!"upload".equals(uploadMode)
				&& !"upload_clean".equals(uploadMode)
				&& !"package_only".equals(uploadMode)) {
			needPackaging = false;
		}
		if ("upload_sync".equals(uploadMode)
				|| "upload_only".equals(uploadMode)) {
			syncBar = true;
		}
		if ("upload_only".equals(uploadMode)
				|| "package_only".equals(uploadMode)) {
			needLaunch = false;
		}

		// if the packager does not support this deployment methods (sync, patch & sync) we will do
		// classic bar
		// deployment.
		if (syncBar && BlackberryTabletSDKUtils.compareVersions(sdk.getBarPackagerVersion(), "1.6") < 0) {
			syncBar = false;
			needUpload = true;
			needPackaging = true;
		}

		File manifestBarFile = null;//only use this if syncBar is true
		String barPath = null;

		try {

			QDELaunchUtils.notifyDelegates(configCopy, launch, QDELaunchStage.PRE_DOWNLOAD, toolDelegates,
					progress.newChild(2));

			// In sync mode only a temporary manifest BAR is built. It is removed in the finally
			// block and, failing that, on JVM exit.
			if (syncBar) {

				// only need to package the manifest file
				try {
					manifestBarFile = File.createTempFile(getProject().getName(), ".manifest.bar");
					manifestBarFile.deleteOnExit();
					barPath = manifestBarFile.getAbsolutePath();
				} catch (IOException e) {
					throw new CoreException(new Status(IStatus.ERROR, "com.alrarix.tools.ide.bbt.debug.core", null, e));
				}

			} else {

				barPath = getBarFilePath();

				// if the BAR file does not exist we need to package 
				if (!needPackaging) {
					File file = new File(barPath);
					if (!file.exists()) {
						needPackaging = true;
					}
				}
			}

			// The packager is configured only when something will be packaged; a sync packaging
			// run also fills targetFileMap for syncFiles.
			if (needPackaging || syncBar) {

				initPackager(progress.newChild(5));
				packageBar(barPath, syncBar, progress.newChild(15));

			} else {
				progress.worked(20);
			}

			// Terminate the running application before loading files onto the device

			if (needUpload || needLaunch) {

				terminateAlreadyRunningApp(progress.newChild(10));

				deployer.deploy(barPath, null, descriptor, null,
						Collections.singleton(BarDeployerTool.DeploymentMethod.TERMINATE), progress.newChild(20));

			}

			// if the BAR is already on the device perform a comparison.
			if (syncBar) {

				// syncFiles returning true means the device files are already updated and no
				// install is needed. A false result, a null file map or any exception leads to a
				// full BAR at the project path, which replaces the temporary manifest BAR as
				// barPath.
				try {
					if (targetFileMap == null || !syncFiles(barPath, progress.newChild(10))) {
						needUpload = true;
					} else {
						needUpload = false;
					}
				} catch (Exception e) {

					BBTDebugCore.log(e);

					// conservative
					needUpload = true;

				}

				if (needUpload) {
					barPath = getBarFilePath();
					packageBar(barPath, false, progress.newChild(10));
				} else {
					progress.worked(10);
				}

			} else {
				// sync was not performed
				progress.worked(20);
			}

			// Only upload_clean uninstalls first; a non-OK status from the deployer aborts the
			// launch.
			if (needUninstallFirst) {

				progress.subTask("Uninstalling application");

				SDKToolResult deployResult = deployer.deploy(barPath, null, descriptor, null,
						Collections.singleton(BarDeployerTool.DeploymentMethod.UNINSTALL),
						progress.newChild(10));

				if (!deployResult.getStatus().isOK()) {
					throw new CoreException(deployResult.getStatus());
				}

			} else {
				progress.newChild(10);
			}

			QDELaunchUtils.notifyDelegates(configCopy, launch, QDELaunchStage.POST_DOWNLOAD, toolDelegates,
					progress.newChild(2));

			// package_only stops here, and so does upload_only once its sync succeeded. The launch
			// then ends through the cancel exception, which launch reports to participants as
			// aborted.
			if (!needUpload && !needLaunch) {
				progress.worked(30);
				throw new OperationCanceledException("Packaging complete");
			}

			// Methods run in list order. For example, upload gives INSTALL, LAUNCH and HOLD,
			// not_upload gives LAUNCH and HOLD, and upload_only after a failed sync gives INSTALL
			// alone.
			final List<BarDeployerTool.DeploymentMethod> methods = new ArrayList<BarDeployerTool.DeploymentMethod>(3);

			if (needUpload) {
				methods.add(BarDeployerTool.DeploymentMethod.INSTALL);
				if (needLaunch) {
					progress.subTask("Installing and launching application");
				} else {
					progress.subTask("Installing application");
				}
			} else {
				progress.subTask("Launching application");
			}

			if (needLaunch) {
				methods.add(BarDeployerTool.DeploymentMethod.LAUNCH);
				methods.add(BarDeployerTool.DeploymentMethod.HOLD);
			}

			LaunchTracing.trace("BBTLauncher.doLaunch - calling deployer.deploy");
			SDKToolResult deployResult = deployer.deploy(barPath, null, descriptor, null, methods,
					progress.newChild(20));
			LaunchTracing.trace("BBTLauncher.doLaunch - returned from deployer.deploy");
			if (!deployResult.getStatus().isOK()) {
				throw new CoreException(deployResult.getStatus());
			}

			// upload_only ends here after a successful install because there is no process to
			// attach.
			if (!needLaunch) {
				progress.worked(10);
				throw new OperationCanceledException("Upload complete");
			}

			// Obtain the PID of the process created on the target and save it on the launch

			final int pid = BarDeployerTool.parseLaunchResultForPID(deployResult);
			launch.getLaunchService().setPid(pid);
			launch.setTargetProcessId(pid);
			launch.setRemoteExecutable(new Path(entryPoint.getName()));

			// The process object schedules its app polling job only for non-debug launches.
			boolean scheduleAppPollingJob = !isDebugMode;
			BlackBerryTabletOSProcess process = new BlackBerryTabletOSProcess(launch,
					sdk,
					descriptor, new Path(barPath), programName, pid, scheduleAppPollingJob);
			IQNXProcess eprocess = QDEDebugCorePlugin.newProcess(launch, process,
					QDELaunchUtils.renderProcessLabel(launch));

			launch.setProcessToDebug(eprocess);

			progress.worked(10);

		} finally {

			// Removes the temporary manifest BAR on every exit path, including failures and the
			// cancel exceptions above.
			if (manifestBarFile != null) {
				manifestBarFile.delete();
			}
		}

		LaunchTracing.trace("BBTLauncher.doLaunch finished.");
	}

	/**
	 * Resolves everything later steps read, in dependency order. configDesc comes first because
	 * its name selects bbtConfig, and assets are copied before ensureBinary receives them. It
	 * throws a CoreException when the program path check fails, no configuration matches the name,
	 * validation reports an error, or no entry point is defined.
	 */
	public void init(IProgressMonitor monitor) throws CoreException {

		LaunchTracing.trace("BBTLauncher.init() started");

		SubMonitor progress = SubMonitor.convert(monitor, 6);
		progress.subTask("Initializing and validating launch parameters");

		// ensure that the binary exists
		binary = LaunchUtils.verifyProgramPath(configCopy, launch.getProject());
		progress.worked(1);

		final String projRoot = getProject().getLocation().toPortableString();
		workingDirectory = new Path(projRoot);

		programName = configCopy.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME,
				""); //$NON-NLS-1$		

		String configId = configCopy.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_BUILD_CONFIG_ID, ""); //$NON-NLS-1$
		// An empty build configuration id falls back to the project's active configuration.
		if (configId != null && configId.length() > 0) {
			configDesc = BBTLaunchUtils.getProjectConfigById(getProject(), configId);
		} else {
			// no configuration selected, use the active one
			ICProjectDescription projDesc = CCorePlugin.getDefault().getProjectDescription(getProject());
			configDesc = projDesc.getActiveConfiguration();
		}
		configName = configDesc.getName();

		progress.worked(1);

		// ensure that we are synchronized with a valid BBT XML
		BlackBerryTabletXML bbtXML = BBTLaunchUtils.getBlackBerryTabletXML(getProject());
		bbtConfig = bbtXML.getConfiguration().getChild(configName);

		if (bbtConfig == null) {
			throw new CoreException(
					new Status(IStatus.ERROR, "com.alrarix.tools.ide.bbt.debug.core",
							"Cannot find configuration for " + configDesc.getName()));
		}

		progress.worked(1);

		IStatus configValidationStatus = bbtConfig.validate();
		// Severities from ERROR upward, which includes CANCEL, abort the launch; warnings and info
		// pass.
		if (configValidationStatus.getSeverity() >= IStatus.ERROR) {
			throw new CoreException(configValidationStatus);
		}

		progress.worked(1);

		this.isDebugMode = (ILaunchManager.DEBUG_MODE.equals(launchMode));

		// ensure that the binary has a corresponding asset
		this.assets = Lists.newArrayList(bbtConfig.getAssets(true));

		BBTLaunchUtils.ensureBinary(getProject(), binary, bbtConfig, assets);

		progress.worked(1);

		entryPoint = bbtConfig.getEntryPoint();
		if (entryPoint == null) {
			throw new CoreException(new Status(IStatus.ERROR, "com.alrarix.tools.ide.bbt.debug.core", "Entry Point is not defined"));
		}

		sdk = IBlackBerryTabletSDKDescriptor.IRegistry.INSTANCE.getSDK(BBTNativeSDK.KIND, getProject());
		packager = sdk.getBarPackager();
		deployer = sdk.getBarDeployer();
		progress.worked(1);

		initialized = true;

		LaunchTracing.trace("BBTLauncher.init() finished");
	}

	/**
	 * Sets the packaging architecture from the build configuration, or from a native entry point
	 * when the configuration has none; if both are null, no architecture is set. Except in
	 * package_only mode, fetching the debug token needs device info and so contacts the target.
	 */
	protected void initPackager(IProgressMonitor monitor) throws CoreException {

		LaunchTracing.trace("BBTLauncher.initPackager started");

		SubMonitor progress = SubMonitor.convert(monitor, 7);
		progress.subTask("Initializing BAR packager");

		// set the archectiture
		TargetCPU.Variant arch = MBSUtil.getCPU(configDesc);
		if (arch.isNull() && entryPoint instanceof INativeAsset) {
			// fake one based on the binary
			arch = ((INativeAsset) entryPoint).getArchitecture();
		}

		if (!arch.isNull()) {
			packager.setPackageArchitecture(MBSUtil.normalize(arch).key());
		}

		// Don't fetch the debug token if we're only packaging - there might not be a target selected
		if (!"package_only"
				.equals(uploadMode)) {
			// fetch a debug token
			packager.setDebugToken(TargetUtil.discoverTargetDebugToken(descriptor, getDeviceInfo(), progress.newChild(5)));
		}

		packager.setConfiguration(bbtConfig);

		Map<String, String> environment = BBTLaunchUtils.getEnvironmentVars(configCopy, isDebugMode);
		packager.setEnvironmentVariables(environment);
		progress.worked(1);

		// Program arguments come first and each participant argument follows after a space, and
		// the whole string is then split again. For example, -v and a participant argument -x 1
		// give the three arguments -v, -x and 1.
		StringBuilder sb = new StringBuilder();

		String programArguments = org.eclipse.cdt.launch.LaunchUtils.getProgramArguments(configCopy);
		if (programArguments != null) {
			sb.append(programArguments);
		}
		List<String> args = QDELaunchUtils.getLaunchParticipantsArguments(launch, configCopy,
				QDELaunchUtils.getSessionType(configCopy, launchMode));
		Iterator<String> iterArg = args.iterator();
		while(iterArg.hasNext()){
			sb.append(" " + iterArg.next());
		}
		packager.setArguments(CommandLineUtil.argumentsToArray(sb.toString()));

		packager.setAssets(assets);
		progress.worked(1);

		LaunchTracing.trace("BBTLauncher.initPackager finished");
	}

	/**
	 * Splits work 90/10 between packaging and the workspace refresh. Only a sync run captures
	 * targetFileMap from the packager result, and a non-OK packaging status is thrown as a
	 * CoreException.
	 */
	protected void packageBar(String barPath, boolean sync, IProgressMonitor monitor) throws CoreException {
		LaunchTracing.trace("BBTLauncher.packageBar started");

		SubMonitor progress = SubMonitor.convert(monitor, 100);
		SDKToolResult pkgResult = null;

		if (sync) {
			progress.subTask("Preparing BAR file for sync");
			pkgResult = packager.packageSyncBar(barPath, workingDirectory.toFile(),
					AbstractBarPackagerTool.PackagingMethod.DEVELOPMENT, progress.newChild(90));
			targetFileMap = packager.getTargetFileMap(pkgResult);
		} else {
			progress.subTask("Packaging BAR file");
			pkgResult = packager.packageBar(barPath, workingDirectory.toFile(),
					AbstractBarPackagerTool.PackagingMethod.DEVELOPMENT, progress.newChild(90));
		}

		if (!pkgResult.getStatus().isOK()) {
			throw new CoreException(pkgResult.getStatus());
		}

		// refresh the workspace
		IFile barFile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(new Path(barPath));
		if (barFile != null) {
			barFile.refreshLocal(IResource.DEPTH_ZERO, progress.newChild(10));
		}
		LaunchTracing.trace("BBTLauncher.packageBar finished");
	}

	/**
	 * Compares the host BAR manifest with the manifest installed on the device and applies the
	 * difference file by file. It returns false to request a full install when the device has no
	 * manifest, the non-asset properties differ, a changed META-INF file has no local source, or a
	 * changed file is used as an icon. Otherwise it deletes stale files, uploads changed ones,
	 * replaces the device manifest last and returns true.
	 */
	protected boolean syncFiles(final String barPath, final IProgressMonitor monitor)
			throws CoreException, IOException {

		final SubMonitor progress = SubMonitor.convert(monitor, 50);
		progress.subTask("Syncing assets");

		final File barFile = new File(barPath);
		final BARManifest hostManifest = new BARManifest(barFile);
		progress.worked(1);

		final String packageName = hostManifest.getFirstAttribute("Package-Name");
		final String packageId = hostManifest.getFirstAttribute("Package-Id");

		// Builds the install directory from the package name and the id with dashes turned into
		// dots; for example, name app and id ab-cd give /apps/app.ab.cd/.
		final IPath appBasePath = new Path("/apps/" + packageName + "." + packageId.replace('-', '.') + '/');
		final IPath metaInfFolderPath = new Path("META-INF");
		final IPath manifestPath = metaInfFolderPath.append("MANIFEST.MF");
		final IPath absManifestPath = appBasePath.append(manifestPath);

		final TargetServiceFile fileService = QDELaunchUtils.getFileService(launch);
		progress.worked(1);
		
		// open the manifest on the target for reading
		final TargetServiceFile.TargetFileDescriptor manifestFd = fileService.open(absManifestPath.toString(), 1);
		// A null descriptor means the manifest could not be opened, which is treated as the app
		// not being installed.
		if (manifestFd == null) {
			// manifest not found assume file needs to be installed fully on the device
			return false;
		}

		final BARManifest targetManifest = new BARManifest(new TargetFileInputStream(manifestFd));
		progress.worked(1);
		
		// are we in sync?
		if (hostManifest.equals(targetManifest)) {

			// already in sync
			return true;
		}

		// make sure the BAR properties match
		final Iterable<String> hostKeys = Iterables.filter(hostManifest.getAttributeNames(), STRICT_MANIFEST_PROPERTIES);
		final Iterable<String> targetKeys = Iterables.filter(targetManifest.getAttributeNames(), STRICT_MANIFEST_PROPERTIES);

		// Both filtered key lists must have the same size. Values are then compared position by
		// position, the i-th host key against the i-th target key, so the two manifests must list
		// their keys in the same order.
		if (Iterables.size(hostKeys) != Iterables.size(targetKeys)) {
			return false;
		}

		Iterator<String> hostIterator = hostKeys.iterator();
		Iterator<String> targetIterator = targetKeys.iterator();
		while (hostIterator.hasNext()) {

			List<String> hostValues = hostManifest.getAttributes(hostIterator.next());
			List<String> targetValues = targetManifest.getAttributes(targetIterator.next());

			if (!BARManifest.equals(hostValues, targetValues)) {
				return false;
			}
		}

		progress.worked(5);
		
		// build up the target files
		final List<String> targetFiles = targetManifest.getAttributes("Archive-Asset-Name");
		final List<String> targetHashes = targetManifest.getAttributes("Archive-Asset-SHA-512-Digest");
		final List<String> hostFiles = hostManifest.getAttributes("Archive-Asset-Name");
		final List<String> hostHashes = hostManifest.getAttributes("Archive-Asset-SHA-512-Digest");
		final Collection<String> toDelete = new HashSet<String>();
		final Collection<String> toUpload = new HashSet<String>();

		// Files listed on the device but absent from the host build are queued for deletion.
		for (String targetPath : targetFiles) {

			if (hostFiles.indexOf(targetPath) == -1) {
				// file no longer in the build so we should delete it
				toDelete.add(targetPath);
			}
		}
		
		progress.worked(5);

		// check for new changes
		for (int index = 0; index < hostFiles.size(); index++) {

			String hostFile = hostFiles.get(index);
			if ("META-INF/MANIFEST.bbr".equals(hostFile)) {
				//skip bbr manifest as this is not on the target
				continue;
			}
			boolean upload = false;

			int targetIndex = targetFiles.indexOf(hostFile);

			if (targetIndex >= 0) {

				if (!hostHashes.get(index).equals(targetHashes.get(targetIndex))) {

					// file changed so we should delete the old one
					toDelete.add(hostFile);
					upload = true;
				}

			} else {
				upload = true;
			}

			if (upload) {

				if (targetFileMap.containsKey(hostFile)) {
					toUpload.add(hostFile);
				} else {

					// no local source for this file
					if (metaInfFolderPath.isPrefixOf(new Path(hostFile))) {

						// changes in META-INF - need to do a full install
						return false;
					}
				}
			}
		}
		progress.worked(5);

		// make sure all the assets in the icon property list are there
		if (!checkAssetConsistency(hostManifest, "Entry-Point-Icon", toUpload)) {
			return false;
		}

		// check all the property locales
		for (String lang : getLocales(hostManifest)) {

			BARManifest bbr = new BARManifest(BARManifest.getManifestInputStream(barFile, lang));
			if (!checkAssetConsistency(bbr, "Entry-Point-Icon", toUpload)) {
				return false;
			}
		}
		progress.worked(5);

		// Resets the remaining work to one tick per delete and per upload plus three for the
		// manifest steps.
		progress.setWorkRemaining(toDelete.size() + toUpload.size() + 3);
		
		// do the deletes
		for (String path : toDelete) {
			deleteFile(fileService, appBasePath.append(path).toString(), progress.newChild(1));
			progress.worked(1);
		}

		// do the uploads
		for (String path : toUpload) {
			uploadFile(fileService, new File(targetFileMap.get(path)), appBasePath.append(path), progress.newChild(1));
		}

		// always re-upload the manifest
		deleteFile(fileService, absManifestPath.toString(), progress.newChild(1));

		final File tmpFile = File.createTempFile("manifest", null);
		tmpFile.deleteOnExit();

		final byte[] data = new byte[1024];
		int cnt;
		// Scans the BAR entries until META-INF/MANIFEST.MF, copies it in 1024-byte chunks to a
		// temporary file and uploads it under the same relative path.
		ZipInputStream zipIn = new ZipInputStream(new FileInputStream(barFile));
		ZipEntry next = zipIn.getNextEntry();
		while (next != null) {

			if (manifestPath.toString().equals(next.getName())) {

				// this is the manifest so upload it
				FileOutputStream out = new FileOutputStream(tmpFile);
				while ((cnt = zipIn.read(data, 0, data.length)) != -1) {

					out.write(data, 0, cnt);
				}

				out.flush();
				out.close();
				uploadFile(fileService, tmpFile.getAbsoluteFile(), appBasePath.append(next.getName()), progress.newChild(1));
				break;
			}

			zipIn.closeEntry();
			next = zipIn.getNextEntry();
		}
		zipIn.close();
		tmpFile.delete();
		monitor.worked(1);
		return true;
	}

	/**
	 * Strips every {...} qualifier from each value and splits the rest on colons. For example,
	 * {86x86}icon.png:small.png gives icon.png and small.png, and the method returns false if any
	 * of them is in changedAssets. A missing attribute list returns true.
	 */
	protected boolean checkAssetConsistency(BARManifest manifest, String key, Collection<String> changedAssets) {

		List<String> iconValues = manifest.getAttributes(key);
		if (iconValues != null) {

			for (String icons : iconValues) {

				String[] split = icons.replaceAll("\\{.+?\\}", "").split(":");
				for (String icon : split) {
					if (changedAssets.contains(icon)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Takes one tick; the child monitor suppresses labels so the subtask line stays on this file.
	 */
	protected void uploadFile(TargetServiceFile fileService, File targetFile, IPath targetPath, IProgressMonitor monitor)
			throws CoreException {
		final SubMonitor progress = SubMonitor.convert(monitor, 1);
		progress.subTask("Uploading file on device: " + targetFile);
		QDELaunchUtils.transferFile(fileService, targetFile, targetPath, progress.newChild(1, SubMonitor.SUPPRESS_ALL_LABELS));
	}

	/**
	 * Wraps the IOException from the remote rm as a CoreException carrying its message, so one
	 * failed delete stops the sync.
	 */
	protected void deleteFile(TargetServiceFile fileService, String targetFile, IProgressMonitor monitor) throws CoreException {

		final SubMonitor progress = SubMonitor.convert(monitor, 1);
		progress.subTask("Deleting file on device: " + targetFile);

		try {
			fileService.rm(targetFile);
			progress.worked(1);
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.alrarix.tools.ide.bbt.debug.core",
					"Error deleting file on device: " + e.getLocalizedMessage(), e));
		}
	}

	/**
	 * Takes one tick per registered launch. It terminates each live QDE launch other than this one
	 * whose connection name, local executable path and project all match this launch.
	 */
	protected void terminateAlreadyRunningApp(final IProgressMonitor monitor) throws CoreException {

		LaunchTracing.trace("BBTLauncher.terminateAlreadyRunningApp started");
		
		ILaunch[] activeLaunches = DebugPlugin.getDefault().getLaunchManager().getLaunches();
		SubMonitor progress = SubMonitor.convert(monitor, activeLaunches.length);
		progress.subTask("Terminating running application");
		
		ITargetConnection currentTargetConnection = TargetCorePlugin.getDefault().getTargetRegistry()
				.getConnectionByName(descriptor.getName());

		for (int i = 0; i < activeLaunches.length; i++) {
			if (!activeLaunches[i].isTerminated() && activeLaunches[i] instanceof IQDELaunch
					&& activeLaunches[i] != launch) {
				final IQDELaunch activeLaunch = (IQDELaunch) activeLaunches[i];
				// make sure we're targetting the same device/process
				if ( (activeLaunch.getTargetConnection().getName()
						.equals(currentTargetConnection.getName())) &&
					 (activeLaunch.getLocalExecutable().getPath()
						.equals(launch.getLocalExecutable().getPath())) &&
					 (activeLaunch.getProject().equals(launch.getProject())) ) {
					activeLaunch.terminate();
				}
			}
			progress.worked(1);
		}

		LaunchTracing.trace("BBTLauncher.terminateAlreadyRunningApp finished.");
	}

	/**
	 * Splits Package-Locale on commas and trims each part, so "en, fr" gives en and fr; a missing
	 * or empty value gives an empty list.
	 */
	private Collection<String> getLocales(BARManifest manifest) {

		List<String> locales = new ArrayList<String>();
		String value = manifest.getFirstAttribute("Package-Locale");

		if ((value != null) && (value.length() > 0)) {
			StringTokenizer st = new StringTokenizer(value, ",");

			while (st.hasMoreTokens()) {
				locales.add(st.nextToken().trim());
			}
		}

		return locales;
	}

	public BarDeployerTool getDeployer() {
		return deployer;
	}

	public ITarget getTarget() {
		return descriptor;
	}

	public IBlackBerryTabletSDKDescriptor getSDK() {
		return sdk;
	}

	public boolean isDebug() {
		return isDebugMode;
	}

	/**
	 * Compares the binary's CPU string from the CDT model with the device hardware type. An x86
	 * binary on a development or production device is an error, and so is a non-x86 binary on the
	 * simulator. Unknown device info, an unknown CPU or another hardware type returns OK.
	 */
	public IStatus verifyArchitecture(IProgressMonitor monitor) throws CoreException, OperationCanceledException {

		IStatus result = Status.OK_STATUS;
		LaunchTracing.trace("BBTLauncher.verifyArchitecture - started");

		final SubMonitor progress = SubMonitor.convert(monitor, 7);

		DeviceInfo deviceInfo = getDeviceInfo();
		LaunchTracing.trace("BBTLauncher.verifyArchitecture - got device info");
		progress.worked(5);

		if (deviceInfo != null) {

			String execFormat = null;
			final ICProject project = QDELaunchUtils.getCProject(configCopy);
			LaunchTracing.trace("BBTLauncher.verifyArchitecture - got project info");
			if (project != null) {
				ICElement element = project.findElement(binary);
				if (element instanceof IBinary) {
					execFormat = ((IBinary) element).getCPU();
				}

				progress.worked(1);
			}

			if (execFormat != null) {

				switch (deviceInfo.getHardwareType()) {
				case DEVELOPMENT:
				case PRODUCTION:
					if (execFormat.contains("x86")) {
						result = new Status(
								IStatus.ERROR,
								"com.alrarix.tools.ide.bbt.debug.core",
								"You are attempting to run an application built for the simulator on a device. Please rebuild your application for the device.");
					}
					break;
				case SIMULATOR:
					if (!execFormat.contains("x86")) {
						result = new Status(
								IStatus.ERROR,
								"com.alrarix.tools.ide.bbt.debug.core",
								"You are attempting to run an application built for the device on the simulator. Please rebuild your application for the simulator.");

					}
					break;
				default:

					break;
				}

				progress.worked(1);
			}
		}

		progress.done();
		LaunchTracing.trace("BBTLauncher.verifyArchitecture - finished");
		return result;
	}

	/**
	 * Returns the cached value if present. Otherwise it queries the deployer only when the target
	 * has a configuration, and caches a successful result both here and on that configuration. A
	 * non-OK query returns null and caches nothing.
	 */
	private DeviceInfo getDeviceInfo() throws CoreException {
		DeviceInfo deviceInfo = getfDeviceInfo();
		if (deviceInfo != null)
			return deviceInfo;
		// getTargetConfiguration also fills the targetConfiguration field that the block below
		// writes to.
		if (getTargetConfiguration() != null) {
			try {
				final SDKToolResult infoResult = getDeployer().listDeviceInfo(getTarget());
				if (infoResult.getStatus().isOK()) {
					deviceInfo = BarDeployerTool.parseDeviceInfoResult(infoResult);
					setfDeviceInfo(deviceInfo);
					targetConfiguration.setDeviceInfo(deviceInfo);
				}
			} catch (CoreException e) {
				throw new CoreException(new Status(IStatus.ERROR, "com.alrarix.tools.ide.bbt.debug.core", null, e));
			}
		}

		return deviceInfo;
	}

	/**
	 * Returns OK without checking for package_only, when the preference turns verification off,
	 * when the SDK lacks Extension1, or when no device info is available.
	 */
	public IStatus verifyVersions(IProgressMonitor monitor) throws CoreException, OperationCanceledException {
		if ("package_only"
				.equals(uploadMode)) {
			return Status.OK_STATUS;
		}
		if (!BBTTargetPreferences.isVerifyVersions()) {
			return Status.OK_STATUS;
		}
		if (getSDK() instanceof IBlackBerryTabletSDKDescriptor.Extension1) {
			final SubMonitor progress = SubMonitor.convert(monitor, 6);
			final DeviceInfo deviceInfo = getDeviceInfo();
			progress.worked(5);
			if (deviceInfo != null) {
				return compareVersions((IBlackBerryTabletSDKDescriptor.Extension1) getSDK(),
						deviceInfo, isDebug());
			}
		}
		return Status.OK_STATUS;
	}

	public ExtendedVersion getDeviceVersion() {
		return deviceVersion;
	}

	/**
	 * Compares SDK and device over four segments. versionMismatch is set when the first three
	 * segments differ, and buildIdMismatch when the qualifier delta exceeds 10 in magnitude; for
	 * example, qualifiers 112 and 100 give 12, a mismatch. Trunk devices warn about a non-trunk
	 * SDK, and warn about a trunk build mismatch when debugging or when the delta is positive.
	 * Other devices warn when debugging or when the delta is positive, which the message calls a
	 * newer SDK.
	 */
	private IStatus compareVersions(
			final IBlackBerryTabletSDKDescriptor.Extension1 sdk,
			final DeviceInfo deviceInfo, final boolean debug) {
		ExtendedVersion qnxTargetVersion = ExtendedVersion.parseString(sdk
				.getTargetPlatformVersion());
		deviceVersion = ExtendedVersion.parseVersion(deviceInfo.getOsVersion());

		if (qnxTargetVersion == null || deviceVersion == null) {
			return new Status(IStatus.ERROR, "com.alrarix.tools.ide.bbt.debug.core",
					"Unable to parse versions", null);
		}

		VersionDelta delta = qnxTargetVersion.compareTo(deviceVersion,
				ExtendedVersion.getFullSegment(4));
		boolean versionMismatch = !delta.doSegmentsMatch(ExtendedVersion
				.getFullSegment(3));
		boolean buildIdMismatch = Math.abs(delta.getQualifierDelta()) > QNX_TARGET_VERSION_VARIANCE;

		if (versionMismatch || buildIdMismatch) {
			if (QNX_DEVICE_TRUNK_MAJOR_VERSIONS
					.contains(deviceVersion.getMajor())) {
				if (!isTrunkTarget(qnxTargetVersion)) {
					return new Status(
							IStatus.WARNING,
							"com.alrarix.tools.ide.bbt.debug.core",
							NLS.bind(
									"You are using a trunk device load ({0}) and not using a trunk NDK ({1}). Using a different Native SDK will cause issues when running and debugging your application. How would you like to proceed?",
									deviceVersion, qnxTargetVersion));
				} else if (buildIdMismatch) {
					if (debug) {
						return new Status(
								IStatus.WARNING,
								"com.alrarix.tools.ide.bbt.debug.core",
								NLS.bind(
										"The application you are launching is built against a different trunk Native SDK version ({0}) than your trunk device version ({1}). Using a different Native SDK will cause issues during debugging. How would you like to proceed?",
										qnxTargetVersion.getQualifier(),
										deviceVersion.getQualifier()));
					}
					if (delta.getQualifierDelta() > 0) {
						return new Status(
								IStatus.WARNING,
								"com.alrarix.tools.ide.bbt.debug.core",
								NLS.bind(
										"The application you are launching is built against a newer trunk version of the Native SDK ({0}) compared to your trunk device version ({1}). Using a newer Native SDK will cause issues when running and debugging your application. How would you like to proceed?",
										qnxTargetVersion.getQualifier(),
										deviceVersion.getQualifier()));
					}
				}
			} else {
				// debug overrides delta
				if (debug) {
					return new Status(
							IStatus.WARNING,
							"com.alrarix.tools.ide.bbt.debug.core",
							NLS.bind(
									"The application you are launching is built against a different Native SDK version ({0}) than your device version ({1}). Using a different Native SDK will cause issues during debugging. How would you like to proceed?",
									qnxTargetVersion, deviceVersion));
				}
				if (delta.getDelta() > 0) {
					return new Status(
							IStatus.WARNING,
							"com.alrarix.tools.ide.bbt.debug.core",
							NLS.bind(
									"The application you are launching is built against a newer version of the Native SDK ({0}) compared to your device version ({1}). Using a newer Native SDK will cause issues when running and debugging your application. How would you like to proceed?",
									qnxTargetVersion, deviceVersion));
				}
			}
		}
		return Status.OK_STATUS;
	}

	/**
	 * Returns true when the first three segments match either trunk version, so 10.0.99 with any
	 * fourth segment counts as trunk.
	 */
	private static boolean isTrunkTarget(ExtendedVersion qnxTargetVersion) {
		for (ExtendedVersion trunkVersion : QNX_TARGET_TRUNK_VERSIONS) {
			VersionDelta delta = trunkVersion.compareTo(qnxTargetVersion,
					ExtendedVersion.getFullSegment(3));
			if (delta.doAllSegmentsMatch()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Looks up the connection by the descriptor's name and caches its configuration. If there is
	 * no connection or configuration it returns null and tries again on the next call. The
	 * configuration is cast to BBTTargetConfiguration.
	 */
	public BBTTargetConfiguration getTargetConfiguration() {
		if (targetConfiguration == null) {
			// Check to see if the target has a configuration
			final ITargetConnection targetConnection = TargetCorePlugin.getDefault().getTargetRegistry()
					.getConnectionByName(descriptor.getName());
			if (targetConnection != null) {
				ITargetConfiguration config = targetConnection.getTargetConfiguration();
				if (config != null) {
					targetConfiguration = (BBTTargetConfiguration) config;
				}
			}
		}
		return targetConfiguration;
	}

	public DeviceInfo getfDeviceInfo() {
		return fDeviceInfo;
	}

	public void setfDeviceInfo(DeviceInfo fDeviceInfo) {
		this.fDeviceInfo = fDeviceInfo;
	}
}
