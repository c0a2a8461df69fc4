package com.brarovia.tad.tools.qml.sim;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * Visitor class that checks the whole resource delta to see if it contains a
 * change in a <code>.qml</code> file or its dependent assets.
 */
class SimpleQMLPreviewCanvasAccessorDelegateClosure implements IResourceDeltaVisitor {

	final SimpleQMLPreview.CanvasAccessorDelegate delegate;
	private final IFile file;
	private final IProject project;
	private final List assetRoots;
	private final boolean[] refresh;

	SimpleQMLPreviewCanvasAccessorDelegateClosure(SimpleQMLPreview.CanvasAccessorDelegate delegate, IFile file, IProject project, List list, boolean[] refresh) {
		this.delegate = delegate;
		this.file = file;
		this.project = project;
		this.assetRoots = list;
		this.refresh = refresh;
	}

	/**
	 * Throws <code>VisitorBreak</code> if the file given in the constructor
	 * changed. Otherwise sets <code>refresh[0]</code> to <code>true</code> when a
	 * non-temporary asset file of the project changed.
	 *
	 * @return false if there is no resource or <code>refresh[0]</code> is already
	 * <code>true</code>, true otherwise
	 */
	public boolean visit(IResourceDelta delta) throws CoreException {
		IResource resource = delta.getResource();

		if (resource == null)
			return false;

		// Only files matter here; folders and the project itself pass through so the visitor keeps
		// descending into their children.
		if (resource.getType() == IResource.FILE) {
			if (file.equals(resource)) {
				// A change to the previewed file itself aborts the whole traversal at once, since
				// the caller handles that case without needing the asset result.
				throw new SimpleQMLPreview.VisitorBreak();
			} else if (project.equals(resource.getProject())) {
				IPath fullPath = resource.getFullPath();
				String lastSegment = fullPath.lastSegment();
				
				// Temporary files are skipped so editor scratch files do not trigger a refresh,
				// and only paths under one of the asset roots count.
				if (
					!SimpleQMLPreview.temporaryFileMatcher.reset(lastSegment).matches() &&
					delegate.isAsset(fullPath, assetRoots)
				) {
					refresh[0] = true;
				}
			}
		}
		// we need to check further!
		return !refresh[0];
	}
}
