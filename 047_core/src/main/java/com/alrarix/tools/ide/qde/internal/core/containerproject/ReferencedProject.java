package com.alrarix.tools.ide.qde.internal.core.containerproject;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.CommonBuilder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A project that a container project builds: with a selected target ("build", "clean",
 * "rebuild", or another make target) and a selected variant (one of its build configurations, by
 * name; by default the active one).
 */
@SuppressWarnings("restriction")
public class ReferencedProject {
	private static final String PLUGIN_ID = "com.alrarix.tools.ide.qde.core"; //$NON-NLS-1$

	private final IProject project;
	/**
	 * Target names are compared ignoring case. Any name other than build, clean or rebuild is
	 * passed to make.
	 */
	private String targetName = "build"; //$NON-NLS-1$
	/**
	 * null selects the active configuration.
	 */
	private String variantName;
	/**
	 * False by default: a rebuild still builds after its clean failed.
	 */
	private boolean stopOnError;

	private ReferencedProject(IProject project) {
		this.project = project;
	}

	public static ReferencedProject createReferencedProject(IProject project) {
		return new ReferencedProject(project);
	}

	public void setSelectedTargetName(String name) {
		targetName = name;
	}

	/**
	 * @param niceName the name of the build configuration to build, as the user sees it
	 */
	public void setSelectedVariantNameUsingNiceName(String niceName) {
		variantName = niceName;
	}

	/**
	 * @param stop whether a failed clean stops a rebuild before it builds
	 */
	public void setStopOnError(boolean stop) {
		stopOnError = stop;
	}

	/**
	 * Builds the selected target of the selected configuration with the project's managed-build
	 * builder: "build" runs its build target, "clean" its clean target, "rebuild" both, another
	 * name runs make with that target.
	 *
	 * @return OK, or the error of the build or of a missing configuration
	 */
	public IStatus buildProject(IProgressMonitor monitor) {
		ICProjectDescription description = CoreModel.getDefault().getProjectDescription(project, false);
		// config is null where the project has no description. In that case managed is checked
		// below before config is used.
		ICConfigurationDescription config = description == null ? null
				: variantName == null ? description.getActiveConfiguration()
				: description.getConfigurationByName(variantName);
		IConfiguration managed = ManagedBuildManager.getConfigurationForDescription(config);
		if (managed == null) {
			return new Status(IStatus.ERROR, PLUGIN_ID, String.format("Project %s has no build configuration %s", //$NON-NLS-1$
					project.getName(), variantName == null ? "" : variantName)); //$NON-NLS-1$
		}

		// This is the builder's own clean target, or "clean" where it sets none.
		String clean = managed.getBuilder().getBuildAttribute(IBuilder.BUILD_TARGET_CLEAN, "clean"); //$NON-NLS-1$
		IStatus result = Status.OK_STATUS;
		// clean and rebuild run the clean target first.
		if ("clean".equalsIgnoreCase(targetName) || "rebuild".equalsIgnoreCase(targetName)) { //$NON-NLS-1$ //$NON-NLS-2$
			result = build(config.getId(), clean, monitor);
		}
		// Only "clean" skips this phase. After a failed clean it runs only when stopOnError is
		// false.
		if (!"clean".equalsIgnoreCase(targetName) && (result.isOK() || !stopOnError)) { //$NON-NLS-1$
			// "build" and "rebuild" pass null, so the builder uses its configured build target.
			boolean standard = "build".equalsIgnoreCase(targetName) || "rebuild".equalsIgnoreCase(targetName); //$NON-NLS-1$ //$NON-NLS-2$
			IStatus built = build(config.getId(), standard ? null : targetName, monitor);
			// The first error is kept: a failed clean's status wins over the build's.
			result = result.isOK() ? built : result;
		}
		return result;
	}

	/** Runs the managed-build builder on the configuration, with the make target (null for its build target). */
	private IStatus build(String configId, String target, IProgressMonitor monitor) {
		Map<String, String> args = new HashMap<>();
		args.put(CommonBuilder.ARG_CONFIGURATION_ID, configId);
		// A null target leaves the key out rather than passing null to the builder.
		if (target != null) {
			args.put(IBuilder.BUILD_TARGET_INCREMENTAL, target);
		}
		try {
			// Every run is a full build of the named configuration. A failure comes back as its
			// status instead of being thrown.
			project.build(IncrementalProjectBuilder.FULL_BUILD, CommonBuilder.BUILDER_ID, args, monitor);
			return Status.OK_STATUS;
		} catch (CoreException e) {
			return e.getStatus();
		}
	}
}
