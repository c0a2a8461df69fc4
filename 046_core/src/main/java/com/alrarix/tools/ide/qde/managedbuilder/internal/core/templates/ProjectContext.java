package com.alrarix.tools.ide.qde.managedbuilder.internal.core.templates;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * The context of a workspace project: folders and files are created through the workspace.
 */
class ProjectContext implements IQNXProjectContext {
	private final IProject project;

	ProjectContext(IProject project) {
		this.project = project;
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public IFolder ensureFolder(IPath path) throws CoreException {
		IFolder result = null;
		// Each ancestor is created top down: "nto/arm/o" creates nto, nto/arm, then nto/arm/o. An
		// empty path creates nothing and returns null.
		for (int i = 1; i <= path.segmentCount(); i++) {
			result = project.getFolder(path.uptoSegment(i));
			if (!result.exists()) {
				result.create(true, true, null);
			}
		}
		return result;
	}

	@Override
	public IFile writeFile(IPath path, String contents) throws CoreException {
		// A file of one segment lies in the project folder, which needs no creating.
		if (path.segmentCount() > 1) {
			ensureFolder(path.removeLastSegments(1));
		}
		IFile result = project.getFile(path);
		// The text is always written as UTF-8 bytes.
		ByteArrayInputStream input = new ByteArrayInputStream(contents.getBytes(StandardCharsets.UTF_8));
		if (result.exists()) {
			result.setContents(input, true, false, null);
		} else {
			result.create(input, true, null);
		}
		return result;
	}
}
