/*
 * Workspace job that runs a full build of one project; the generator queues it after every project
 * creation.
 */
package com.alrarix.tools.bb.project.ui;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

public class RunFullBuildJob extends WorkspaceJob {

	private IProject project;

	public RunFullBuildJob(IProject project) {
		super(NLS.bind("Building project {0}", project.getName()));
		// The workspace build rule keeps this job from running at the same time as other jobs that
		// hold a conflicting rule.
		setRule(project.getWorkspace().getRuleFactory().buildRule());
		this.project = project;
	}

	@Override
	public IStatus runInWorkspace(IProgressMonitor monitor)
			throws CoreException {
		project.build(IncrementalProjectBuilder.FULL_BUILD, monitor);
		return Status.OK_STATUS;
	}

}
