/*
 * Project builder registered under BUILDER_ID. build sends a full build request, or any build
 * without a resource delta, to fullBuild, and all other requests to incrementalBuild.
 * addBuilderToProject appends this builder to an open project's build spec, at most once.
 */
package com.brarovia.tad.tools.qml.core;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;

import java.util.Map;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Builder for QML files.
 */
public final class QMLFileBuilder extends IncrementalProjectBuilder {

	/** Builder ID */
	static final String BUILDER_ID = "com.brarovia.tad.tools.qml.core.qmlFileBuilder"; //$NON-NLS-1$

	/**
	 * Constructor.
	 */
	public QMLFileBuilder() {
	}
	
	protected IProject[] build(final int kind, final Map<String, String> args, final IProgressMonitor monitor)
			throws CoreException {

		if (kind == FULL_BUILD) {
			fullBuild(monitor);
		} else {
			final IResourceDelta delta = getDelta(getProject());
			// getDelta gives null when there is no earlier build state to compare against, so the
			// builder falls back to a full build.
			if (delta == null) {
				fullBuild(monitor);
			} else {
				incrementalBuild(delta, monitor);
			}
		}
		// Returning null asks for no deltas of other projects on the next build.
		return null;
	}

	private void incrementalBuild(final IResourceDelta delta, final IProgressMonitor monitor) {
	}

	private void fullBuild(final IProgressMonitor monitor) {
	}

	/**
	 * Adds the builder to a project
	 * 
	 * @param project
	 *            the project to add the builder
	 */
	public static void addBuilderToProject(final IProject project) {
		// Closed projects are skipped, because their description cannot be read.
		if (!project.isOpen()) {
			return;
		}

		try {
			final IProjectDescription descr = project.getDescription();
			final ICommand[] cmds = descr.getBuildSpec();

			// This duplicate check makes repeated calls leave the build spec unchanged.
			for (ICommand cmd : cmds) {
				if (BUILDER_ID.equals(cmd.getBuilderName())) {
					return;
				}
			}

			final ICommand newCmd = descr.newCommand();
			newCmd.setBuilderName(BUILDER_ID);
			// Append it after the other builders.
			final ICommand[] newCmds = new ICommand[cmds.length + 1];
			// Copies the existing commands in order, so the new command lands last, at index
			// cmds.length.
			System.arraycopy(cmds, 0, newCmds, 0, cmds.length);
			newCmds[cmds.length] = newCmd;
			descr.setBuildSpec(newCmds);
			// Saves the changed build spec; any CoreException from reading or saving is logged as
			// a warning, not thrown.
			project.setDescription(descr, null);
		} catch (CoreException e) {
			QMLCorePlugin.warning(e);
		}
	}

	/**
	 * Not implemented; only logs a warning.
	 * 
	 * @param project
	 *            the project to remove the builder from
	 */
	public static void removeBuilderFromProject(final IProject project) {
		QMLCorePlugin.warning("removeBuilder not implemented"); //$NON-NLS-1$
	}
	
}
