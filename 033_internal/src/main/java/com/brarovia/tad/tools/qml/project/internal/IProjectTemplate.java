package com.brarovia.tad.tools.qml.project.internal;

import java.net.URL;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * A QML project template: its files, rendered into a new project, and the settings of its
 * manifest that the project engine reads.
 */
public interface IProjectTemplate extends com.alrarix.tools.ide.project.ui.model.IProjectTemplate {

	/**
	 * Creates the template's files in the project: its sources in the source folder, its assets in
	 * the assets folder and its other files at the project root.
	 *
	 * @return the file to open in an editor, or <code>null</code>
	 */
	IFile render(IProject project, IProgressMonitor monitor, IFolder assetsFolder, IFolder srcFolder) throws CoreException;

	/** Whether the project gets a profiling build configuration. */
	boolean isSupportedProfile();

	/** Whether the release build is a library that the launcher of the UI framework starts. */
	boolean useCascadesLauncher();

	/** The values of a manifest attribute that holds a list; empty when it is not set. */
	Iterable<String> getAttributeMany(String attribute);

	/** The template's application icon, or <code>null</code> when it has none. */
	URL getApplicationIconFile() throws CoreException;

	/** The image that the template page shows for the template, or <code>null</code>. */
	ImageDescriptor getImageDescriptor();
}
