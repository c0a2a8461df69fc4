package com.alrarix.tools.ide.qde.managedbuilder.internal.core.templates;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * The project in which a project layout or template creates its folders and files.
 */
public interface IQNXProjectContext {

	IProject getProject();

	/**
	 * Creates a folder of the project, and the folders above it, where they do not exist.
	 *
	 * @param path project-relative path of the folder
	 */
	IFolder ensureFolder(IPath path) throws CoreException;

	/**
	 * Creates a file of the project with the given text, or replaces its contents; the folders
	 * above it are created where they do not exist.
	 *
	 * @param path project-relative path of the file
	 */
	IFile writeFile(IPath path, String contents) throws CoreException;

	/** Creates the context of a project. */
	interface Factory {
		/**
		 * The default factory makes contexts that work on the workspace project.
		 */
		Factory INSTANCE = ProjectContext::new;

		IQNXProjectContext create(IProject project);
	}
}
