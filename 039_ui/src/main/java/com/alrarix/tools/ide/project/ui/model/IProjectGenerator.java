package com.alrarix.tools.ide.project.ui.model;

import com.alrarix.tools.model.AnnotationModel;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Fills a new project. The generators of a project type are asked in their registry order: for
 * defaults when the type is chosen, then, on finish, to create the contents of the project that
 * the wizard has created and opened.
 */
public interface IProjectGenerator {

	/**
	 * Called again with a fresh model each time the wizard's type or template choice changes.
	 */
	void assignDefaults(AnnotationModel model);

	/**
	 * Runs inside the wizard's workspace operation with one tick of progress. A CoreException
	 * stops the finish and is shown as an error.
	 */
	void createProjectContents(IProject project, AnnotationModel model, IProgressMonitor progress) throws CoreException;
}
