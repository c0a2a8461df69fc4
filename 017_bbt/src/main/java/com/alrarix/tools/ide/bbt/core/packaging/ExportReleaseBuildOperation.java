/*
 * Builds a project's release package file and can also sign it. `execute` runs the packaging
 * pipeline and then refreshes the output container so the workspace sees the new file. The
 * pipeline can build the release configuration first, then saves the descriptor and validates its
 * release configuration. It then sets the SDK packager's configuration, CPU architecture, assets
 * and extra options, writes the file and can sign it in two passes. The descriptor `model`
 * supplies every input. A failing stage ends the run with a `CoreException` carrying that stage's
 * status.
 */
package com.alrarix.tools.ide.bbt.core.packaging;

import com.google.common.base.Objects;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.core.BlackBerryTabletCorePlugin;
import com.alrarix.tools.bbt.core.packaging.AbstractBarPackagerTool;
import com.alrarix.tools.bbt.core.packaging.BBTAsset;
import com.alrarix.tools.bbt.core.sdk.IBBTConfiguration;
import com.alrarix.tools.bbt.core.sdk.SDKToolResult;
import com.alrarix.tools.bbt.core.signing.BarSignerTool;
import com.alrarix.tools.bbt.internal.core.packaging.NativeBarPackagerTool;
import com.alrarix.tools.bbt.xml.core.model.PathResolvers;
import com.alrarix.tools.ide.bbt.internal.core.BBTCorePlugin;
import com.alrarix.tools.ide.bbt.internal.core.mbs.MBSUtil;
import com.alrarix.tools.ide.utils.target.TargetCPU;
import com.alrarix.tools.utils.IOperation;
import com.alrarix.tools.utils.StringUtil;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

public class ExportReleaseBuildOperation implements IOperation {
	private final ExportReleaseBuildDescriptor model;
	/**
	 * Passed straight to `model.save` before packaging; the one-argument constructor sets it to
	 * true.
	 */
	private final boolean saveBBTXML;

	public ExportReleaseBuildOperation(ExportReleaseBuildDescriptor model) {
		this(model, true);
	}

	public ExportReleaseBuildOperation(ExportReleaseBuildDescriptor model, boolean saveBBTXML) {
		this.model = model;
		this.saveBBTXML = saveBBTXML;
	}

	@Override
	public void execute(IProgressMonitor monitor) throws CoreException {
		runBARPackaging(monitor);
		// refresh the output container so the new BAR file shows up
		model.getContainer().refreshLocal(IProject.DEPTH_ONE, null);
	}

	/**
	 * Executes the packaging task with a list of assets
	 */
	private void runBARPackaging(IProgressMonitor progress) throws CoreException {
		// A build runs when auto-build is requested or when the existing binary fails validation;
		// otherwise the binary already on disk is packaged.
		boolean buildRequired = model.isAutoBuild() || !model.validateBinary().isOK();
		// Progress units are one for the build, one for packaging and one per signing pass, e.g. a
		// required build with signing gives 1 + 2 + 1 = 4.
		int steps = (buildRequired ? 1 : 0) + (model.isSigningEnabled() ? 2 : 0) + 1;
		SubMonitor monitor = SubMonitor.convert(progress, "Export Release Build", steps);
		if (buildRequired) {
			IStatus buildStatus = buildReleaseBinary(monitor.newChild(1));
			// Only severities from ERROR upward stop the export, so a build that ends with
			// warnings still gets packaged.
			if (buildStatus.getSeverity() >= IStatus.ERROR) {
				monitor.done();
				throw new CoreException(buildStatus);
			}
		}

		model.save(saveBBTXML);

		IStatus configValidationStatus = model.getBBTReleaseConfig().validate();
		if (configValidationStatus.getSeverity() >= IStatus.ERROR) {
			throw new CoreException(configValidationStatus);
		}
		// The cast requires the SDK's packager to be a `NativeBarPackagerTool`; any other type
		// fails here with a `ClassCastException`.
		NativeBarPackagerTool packager = (NativeBarPackagerTool) model.getSDK().getBarPackager();

		IBBTConfiguration config = model.getBBTReleaseConfig();
		if (config != null) {
			packager.setConfiguration(config);

			// Provide the architecture being packaged.
			// 1. try to grab it from the build configuration
			TargetCPU.Variant cpu = MBSUtil.getCPU(model.getReleaseConfig());
			// The CPU variant from the build configuration wins; the binary asset is consulted
			// only when that is null, and only if it implements `INativeAsset`.
			if (cpu.isNull()) {
				// 2. if none found, try to grab it from the binary asset
				BBTAsset binary = model.getBinary();
				if (binary instanceof INativeAsset) {
					cpu = ((INativeAsset) binary).getArchitecture();
				}
			}
			// If neither source yields a variant, this code sets no architecture on the packager.
			if (!cpu.isNull()) {
				packager.setPackageArchitecture(MBSUtil.normalize(cpu).key());
			}
		}
		packager.setAssets(model.getPackageContents());
		packager.setExtraPackagingOptions(model.getExtraPackagingOptions());

		// Missing output folders are created before the path is built, so the packager always
		// writes into an existing directory.
		IPath barPath = getBARFilePath(ensureContainer(model.getContainer()));
		// The project's file-system location is handed to the packager, and packaging consumes one
		// progress unit.
		SDKToolResult result = packager.packageBar(barPath.toOSString(), model.getProject().getLocation().toFile(),
				AbstractBarPackagerTool.PackagingMethod.RELEASE, monitor.newChild(1));
		if (!result.getStatus().isOK()) {
			monitor.done();
			throw new CoreException(result.getStatus());
		}
		if (model.isSigningEnabled()) {
			BlackBerryTabletCorePlugin activator = BlackBerryTabletCorePlugin.getDefault();
			// When the preference is absent, the certificate path falls back to an empty string.
			String certificatePath = activator.getPreferenceStore().get("DEVELOPER_CERTIFICATE_PATH", "");

			BarSignerTool barSigner = model.getSDK().getBarSigner();
			IStatus signingResult = barSigner.signWithRIMKey(barPath.toOSString(), certificatePath, monitor
					.newChild(1));
			// The second signing pass runs only if the first succeeded; otherwise the first pass's
			// status is the one thrown.
			if (signingResult.isOK()) {
				signingResult = barSigner.signWithDeveloperKey(barPath.toOSString(), certificatePath, monitor
						.newChild(1));
			}
			// A failure in either pass deletes the file, so only a fully signed package is left in
			// the output container.
			if (!signingResult.isOK()) {
				// delete the BAR file that failed signing
				barPath.toFile().delete();
				monitor.done();
				throw new CoreException(signingResult);
			}
		}

		monitor.done();
	}

	private IPath getBARFilePath(IContainer outputContainer) {
		AppDescriptor app = (AppDescriptor) model.getBlackBerryTabletXML().getModel();
		int buildID = app.getBuildID(PathResolvers.adapt(PathResolvers.getInstance(model.getProject())));
		String version = app.getPackageVersion();

		if (!StringUtil.isBlank(version)) {
			// The split is on literal dots, and versions with three or more parts are left
			// unchanged.
			String[] parts = version.split("\\.");
			// pad missing version parts with .0 (e.g. 1 => 1.0.0)
			for (int i = parts.length; i < 3; i++) {
				version += ".0";
			}
		} else {
			// no version was explicitly specified, so fall back to default
			version = "1.0.0";
		}

		String filename = String.format("%s-%s.%d", model.getBaseName(), version, buildID);
		// This also replaces dots in the base name; the ".bar" extension is added afterwards, so
		// it keeps its dot.
		filename = filename.replace('.', '_');
		return outputContainer.getLocation().append(filename).addFileExtension("bar");
	}

	/**
	 * Makes sure the {@link IFolder} exists by creating any parents as needed.
	 * 
	 * @return the container instance passed in
	 */
	private IContainer ensureContainer(IContainer container) throws CoreException {
		// Recursing to the parent first creates folders top-down; each missing container must be
		// an `IFolder`, or the cast fails.
		if (!container.exists()) {
			ensureContainer(container.getParent());
			((IFolder) container).create(true, true, null);
		}
		return container;
	}

	/**
	 * Invoke a workspace build for the Release build configuration.
	 * 
	 * @return OK if the build finished successfully, an error status
	 *         otherwise.
	 */
	private IStatus buildReleaseBinary(IProgressMonitor monitor) {
		IStatus result = Status.OK_STATUS;

		ICConfigurationDescription config = model.getReleaseConfig();
		if (config == null) {
			result = BBTCorePlugin.status(IStatus.ERROR, "Project has no release build configuration.", null);
		} else {
			ICProjectDescription desc = config.getProjectDescription();
			// The active configuration is captured before any switch so it can be restored after
			// the build.
			ICConfigurationDescription active = desc.getActiveConfiguration();
			boolean restore = false;
			try {
				// switch to the release configuration if it isn't already active
				if (active == null || !Objects.equal(active.getName(), config.getName())) {

					// need to switch the active configuration
					desc.setActiveConfiguration(config);
					// The edited description must be written back for the switch to take effect
					// before the build.
					CoreModel.getDefault().setProjectDescription(model.getProject(), desc);
					restore = true;
				}

				// An incremental build runs against whichever configuration is now active, that
				// is, the release one.
				model.getProject().build(IncrementalProjectBuilder.INCREMENTAL_BUILD, monitor);
				// The previous configuration is restored only when this method switched away from
				// it and one existed.
				if (restore && active != null) {
					// switch back to the configuration that was active when we
					// started
					desc.setActiveConfiguration(active);
					CoreModel.getDefault().setProjectDescription(model.getProject(), desc);
				}
			} catch (CoreException e) {
				// A build or description failure is returned as a status, and `runBARPackaging`
				// decides whether to throw.
				result = e.getStatus();
			}

		}
		return result;
	}
}
