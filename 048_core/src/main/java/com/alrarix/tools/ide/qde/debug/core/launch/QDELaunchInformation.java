package com.alrarix.tools.ide.qde.debug.core.launch;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * What a tool delegate is told about the launch: its project and the program on the host.
 */
public class QDELaunchInformation {

	/**
	 * Null when the launch has no C/C++ project.
	 */
	private final IProject project;
	private final IPath filePath;

	public QDELaunchInformation(IProject project, File localExecutable) {
		this.project = project;
		// Kept as an absolute path, so tools need not resolve it against a working directory.
		this.filePath = localExecutable == null ? null : new Path(localExecutable.getAbsolutePath());
	}

	public IProject getProject() {
		return project;
	}

	/** @return the program on the host, or null when the launch has none */
	public IPath getFilePath() {
		return filePath;
	}
}
