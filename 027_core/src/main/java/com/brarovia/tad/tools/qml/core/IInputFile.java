/*
 * Describes the file a QML editor works on, which may or may not be a workspace resource, exposing
 * its project, asset URI, absolute path, workspace file and editor input.
 */
package com.brarovia.tad.tools.qml.core;

import java.net.URI;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IEditorInput;

public interface IInputFile {

	public IProject getProject();

	public URI getAssetURI();

	public boolean exists();

	public boolean isResource();

	public IPath getAbsolutePath();

	public IFile getWorkspaceFile();

	public IEditorInput getEditorInput();

}
