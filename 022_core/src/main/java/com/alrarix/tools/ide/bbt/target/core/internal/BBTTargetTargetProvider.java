/*
 * Exposes workspace-backed device targets through the SDK's target API. Each target is a workspace
 * project holding a target configuration, and the target registry yields its connections.
 * getTargets and getTargetsDetailed list every registered descriptor of this configuration kind.
 * getTargetsForBar reads a BAR manifest's Package-Architecture and keeps only the connected
 * targets whose CPU is a prefix of it. createTarget builds the project, configuration, stored
 * credentials and, if missing, an SSH key inside one workspace operation, while validateTargetName
 * checks that a name can become a new project, so it belongs before createTarget.
 */
package com.alrarix.tools.ide.bbt.target.core.internal;

import com.alrarix.tools.bbt.core.BlackBerryTabletCorePlugin;
import com.alrarix.tools.bbt.core.packaging.AbstractBarPackagerTool;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.core.sdk.SDKToolResult;
import com.alrarix.tools.bbt.core.targets.ITarget;
import com.alrarix.tools.bbt.core.targets.ITargetCredentials;
import com.alrarix.tools.bbt.core.targets.ITargetProvider;
import com.alrarix.tools.bbt.core.targets.credentials.PersistedTargetCredentialsProvider;
import com.alrarix.tools.bbt.core.targets.credentials.TargetCredentials;
import com.alrarix.tools.ide.bbt.core.BBTNativeSDK;
import com.alrarix.tools.ide.bbt.target.core.BBTTargetPreferences;
import com.alrarix.tools.ide.target.core.ITargetConfiguration;
import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.TargetCorePlugin;
import com.alrarix.tools.ide.target.core.model.SystemHelper;
import com.alrarix.tools.ide.target.qconn.core.IQconnTargetConfigurationConstants;
import com.alrarix.tools.ide.target.qconn.core.QConnCorePlugin;
import com.alrarix.tools.ide.target.qconn.internal.core.QconnTargetConfigurationWorkingCopy;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

public class BBTTargetTargetProvider implements ITargetProvider {

	/**
	 * Lists targets whether or not they are connected; the monitor is not used and the result list
	 * is only appended to, so callers pass the list they want filled.
	 */
	@SuppressWarnings("restriction")
	public IStatus getTargets(List<ITarget> result, IProgressMonitor monitor) {
		ITargetConnection[] targets = TargetCorePlugin.getDefault()
				.getTargetRegistry().getTargets();
		for (ITargetConnection targetConnection : targets) {
			ITargetConfiguration targetConfiguration = targetConnection
					.getTargetConfiguration();
			// Connections of other configuration kinds are skipped; the descriptor cast relies on
			// this configuration kind handing back its own descriptor type.
			if (targetConfiguration instanceof BBTTargetConfiguration) {
				BBTTargetDescriptor targetDescriptor = (BBTTargetDescriptor) ((BBTTargetConfiguration) targetConfiguration)
						.getDescriptor();
				result.add(targetDescriptor);
			}
		}

		return Status.OK_STATUS;
	}

	@SuppressWarnings("restriction")
	public IStatus getTargetsForBar(IPath bar, List<ITarget> result,
			boolean onlySingleResult, IProgressMonitor monitor) {

		ITargetConnection[] connections = TargetCorePlugin.getDefault()
				.getTargetRegistry().getTargets();
		// With no registered connections nothing is added and OK is returned without reading the
		// BAR at all.
		if (connections.length > 0) {
			// The BAR must lie inside a workspace project, because that project selects the SDK
			// whose packager parses the manifest, and its location is the directory the parse runs
			// against.
			IProject project = getProject(bar);
			if (project == null)
				return new Status(IStatus.ERROR, "com.alrarix.tools.ide.bbt.target.core", "Unable to find the project containing the BAR file");
			AbstractBarPackagerTool packager = IBlackBerryTabletSDKDescriptor.IRegistry.INSTANCE.getSDK(
					BBTNativeSDK.KIND, project).getBarPackager();
			SDKToolResult manifestResult = packager.parseBarManifest(bar.toOSString(),
					project.getLocation().toFile(), monitor);
			// If the manifest cannot be parsed, the result is left unchanged and the method still
			// ends with OK.
			if (manifestResult.getStatus().isOK()) {
				String architecture = (String) AbstractBarPackagerTool.parseManifestResult(manifestResult).get("Package-Architecture");
				
				// Only these two architectures are handled; any other value, including a missing
				// key that yields null, is traced and reported as an error.
				if ("armle-v7".equals(architecture)
						|| "x86".equals(architecture)) {
					List<BBTTargetDescriptor> unknownArchitecture = new ArrayList<BBTTargetDescriptor>();
					for (ITargetConnection connection : connections) {
						if (connection.isConnected()) {
							ITargetConfiguration targetConfiguration = connection
										.getTargetConfiguration();
							if (targetConfiguration instanceof BBTTargetConfiguration) {
								BBTTargetDescriptor descriptor = (BBTTargetDescriptor) ((BBTTargetConfiguration) targetConfiguration).getDescriptor();
								// A target matches when its CPU string is a prefix of the package
								// architecture: a CPU of x86 matches x86 exactly, and a CPU of
								// armle would match armle-v7. An empty or null CPU puts the target
								// in the fallback list instead.
								String targetArchitecture = SystemHelper.getCPU(connection.getTargetModel().getSystem());
								if (targetArchitecture == null || targetArchitecture.length() == 0)
									unknownArchitecture.add(descriptor);
								else if (architecture.startsWith(targetArchitecture))
									result.add(descriptor);
								
							}
						}
					}
					// fall back to connected targets whose CPU could not be determined
					if (result.isEmpty()) {
						// Unknown-CPU targets are used only when no target matched by CPU; the
						// error text says device for armle-v7 and simulator for x86.
						result.addAll(unknownArchitecture);
						if (result.isEmpty())
							return new Status(IStatus.ERROR, "com.alrarix.tools.ide.bbt.target.core", 
									"Unable to find a connected " + ("armle-v7".equals(architecture) ? "device" : "simulator") + ".");
					}
				} else {
					BlackBerryTabletCorePlugin.trace("Unknown package architecture \"" + architecture +"\" for bar: " + bar.toOSString());
					return new Status(IStatus.ERROR, "com.alrarix.tools.ide.bbt.target.core", "Unable to determine BAR file architecture");
				}
			}
		}

		return Status.OK_STATUS;
	}

	/**
	 * Target names become project names, so the workspace's project-name rules apply first, and an
	 * existing project of that name, open or closed, counts as a duplicate.
	 */
	public IStatus validateTargetName(String name) {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();

		// Make sure the name is a valid one
		IStatus status= workspace.validateName(name, IResource.PROJECT);
		if (!status.isOK()) return status;
		
		// check for duplicate projects
		IProject duplicateProject = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (duplicateProject.exists()) {
			String msg = NLS.bind("A target with the name {0} already exists.", name);
			return new Status(IStatus.ERROR,"com.alrarix.tools.ide.bbt.target.core", msg);
		}
		
		return Status.OK_STATUS;
	}

	/**
	 * Returns the new descriptor, or null when any step fails; a null password stores null
	 * credentials rather than skipping the credentials step.
	 */
	public ITarget createTarget(final String name, final String hostname, final String password, IProgressMonitor monitor) {
		final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		
		// One-element arrays let the anonymous runnable hand its results back, since it can only
		// capture final locals.
		final BBTTargetDescriptor descriptor[] = new BBTTargetDescriptor[1];
		final boolean created[] = new boolean[1];
		
		IWorkspace workspace= ResourcesPlugin.getWorkspace();
		IWorkspaceRunnable runnable = new IWorkspaceRunnable() {
			public void run(IProgressMonitor monitor) throws CoreException {
				monitor.setTaskName(NLS.bind("Creating target {0} ({1})", name, hostname));
				// Throws if the project already exists; that existing project is left untouched below.
				project.create(monitor);
				// Set only after create succeeds, so the cleanup below deletes a project this call
				// made and never one that already existed.
				created[0] = true;
				if (!project.isOpen())
					project.open(monitor);
				
				QconnTargetConfigurationWorkingCopy targetConfig = 
					QConnCorePlugin.getDefault().createQconnTarget(project, "com.alrarix.tools.ide.bbt.target.core.nature");
				
				targetConfig.setAttribute(IQconnTargetConfigurationConstants.HOSTNAME, hostname);
				// Port and temporary directory are fixed defaults; only the hostname comes from
				// the caller.
				targetConfig.setAttribute(IQconnTargetConfigurationConstants.PORT, "8000");
				targetConfig.setAttribute(IQconnTargetConfigurationConstants.TARGET_TMPDIR, "/var/tmp");
				
				ITargetCredentials credentials = null;
				if (password != null)
					credentials= new TargetCredentials(password);
				PersistedTargetCredentialsProvider.setCredentials((BBTTargetDescriptor) targetConfig.getDescriptor(), credentials, true);
				
				// generate ssh key for target
				String keyLocation = BBTTargetCore.getDefault().getPreferenceStore().get(BBTTargetPreferences.BBTOS_TARGET_SSH_KEY_PREF, BBTTargetPreferences.getDefaultSSHKeyPath());
				if (keyLocation != null && !(new File(keyLocation)).exists())
					BBTTargetUtil.generateKeys(Path.fromOSString(keyLocation), monitor);
				
				// A failed save becomes a CoreException, so the runnable aborts into the cleanup
				// branch and descriptor[0] stays null.
				IStatus status = targetConfig.save();
				if (!status.isOK())
					throw new CoreException(status);
				
				descriptor[0] = (BBTTargetDescriptor) targetConfig.getDescriptor();
			}
		};
		try {
			// Running under the workspace-root rule batches the resource changes and blocks other
			// workspace changes while the target is built.
			workspace.run(runnable, workspace.getRoot(), 0, monitor);
		} catch (CoreException e) {
			// creation failed: remove the partially created project and return null
			try {
				if (created[0])
					project.delete(true, true, null);
			} catch (CoreException e1) {
				// oh well, we tried.
			}
		}
		return descriptor[0];
	}

	/**
	 * Maps an absolute file-system path to its workspace container; returns null when the path
	 * lies outside the workspace or no project encloses it.
	 */
	private IProject getProject(IPath bar) {
		IProject project = null;
		IContainer container = ResourcesPlugin.getWorkspace().getRoot().getContainerForLocation(bar);
		if (container != null)
			project = container.getProject();
		return project;
	}
	
	@Override
	public boolean supportsConnectionStatus()
	{
		return true;
	}

	@Override
	public List<ITarget> getTargetsDetailed(IProgressMonitor monitor) {
		List<ITarget> targets = new ArrayList<ITarget>();
		getTargets(targets, monitor);
		return targets;
	}
}
