/*
 * Turns descriptor paths into file system locations and back, relative to a project read from the
 * supplier at each call. resolve expands variable-based paths or prefixes relative ones with the
 * project location; deresolve maps an absolute location back to a workspace file.
 */
package com.alrarix.tools.bbt.xml.core.model;

import com.google.common.base.Supplier;
import com.alrarix.tools.bbt.appdescriptor.Container;
import com.alrarix.tools.bbt.internal.core.utils.VariablesUtil;
import com.alrarix.tools.bbt.xml.internal.core.BBTXMLCorePlugin;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;

/**
 * The default implementation of <code>IPathResolver</code>.
 */
public class ProjectRelativePathResolver implements IPathResolver {

	private final Supplier<IProject> project;

	public ProjectRelativePathResolver(Supplier<IProject> project) {
		this.project = project;
	}

	protected final IProject getProject() {
		return project.get();
	}

	@Override
	public String resolve(Container context, String path) {
		IPath result = new Path(path);
		// Empty, absolute, or project-less relative paths come back unchanged; e.g. icons/a.png in
		// a project located at /ws/p becomes /ws/p/icons/a.png.
		if (!result.isEmpty()) {
			if (VariablesUtil.isVariableBased(result)) {
				result = resolveVariable(result);
			} else if (!result.isAbsolute() && getProject() != null) {
				result = getProject().getLocation().append(result);
			}
		}
		return result.toString();
	}

	private IPath resolveVariable(IPath path) {
		IPath result = path;
		try {
			result = new Path(VariablesUtil.resolveVariables(path.toString()));
		} catch (CoreException e) {
			// On failure the error is logged and the unresolved path is returned.
			BBTXMLCorePlugin.error(NLS.bind("Failed to resolve path '{0}'", path), e);
		}
		return result;
	}

	@Override
	public String deresolve(Container context, String path) {
		String result = path;
		File file = new File(path);
		// Relative or empty input is returned as is, as is an absolute one no workspace file maps
		// to.
		if (!result.isEmpty() && file.isAbsolute()) {
			IFile[] resources = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(file.toURI());
			if (resources.length > 0) {
				//TODO: might be interesting to search in the referencing project first
				IFile ifile = resources[0];
				// Only the first match is used; an unlinked file of this project, checking
				// ancestors too, becomes project-relative, anything else a workspace_loc reference
				// to its full path.
				if (ifile.getProject().equals(getProject()) && !ifile.isLinked(IResource.CHECK_ANCESTORS)) {
					result = ifile.getProjectRelativePath().toString();
				} else {
					result = new StringBuilder("${workspace_loc:") //$NON-NLS-1$
							.append(ifile.getFullPath())
							.append("}") //$NON-NLS-1$
							.toString();
				}
			}
		}
		return result.toString();
	}
}
