package com.alrarix.tools.bbt.internal.core.packaging;

import com.alrarix.tools.bbt.core.BlackBerryTabletCorePlugin;
import com.alrarix.tools.bbt.internal.core.utils.FileFinder;
import com.alrarix.tools.bbt.internal.core.utils.concurrent.IConsumer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;

/**
 * The content type of app descriptor files (plugin.xml: <code>com.alrarix.tools.bbt.core.bbtxml</code>),
 * which is given by the file names.
 */
public final class BBTXMLContentType {

	public static final String ID = BlackBerryTabletCorePlugin.PLUGIN_ID + ".bbtxml"; //$NON-NLS-1$

	/** The descriptor name of new projects. */
	public static final String DEFAULT_FILE_NAME = "bar-descriptor.xml"; //$NON-NLS-1$

	/** The names of descriptor files, the preferred first. */
	public static final String[] FILE_NAMES = { DEFAULT_FILE_NAME, "blackberry-tablet.xml" }; //$NON-NLS-1$

	private BBTXMLContentType() {
	}

	/**
	 * The descriptor files below a container.
	 *
	 * @param openProjectsOnly whether closed projects are left out (their files cannot be read)
	 */
	public static Iterable<IFile> findBBTXMLFiles(IContainer root, boolean openProjectsOnly) {
		final List<IFile> result = new ArrayList<IFile>();
		List<IContainer> containers = new ArrayList<IContainer>();
		try {
			// For the workspace root each project is searched on its own, so closed ones can be
			// left out. Any other container is searched as it is.
			if (root.getType() == IResource.ROOT) {
				for (IProject next : root.getWorkspace().getRoot().getProjects()) {
					if (next.isOpen() || !openProjectsOnly) {
						containers.add(next);
					}
				}
			} else {
				containers.add(root);
			}
			for (IContainer next : containers) {
				// accept fails on containers that are missing or closed, so these are skipped.
				if (next.isAccessible()) {
					next.accept(new FileFinder(Platform.getContentTypeManager().getContentType(ID), new IConsumer<IFile>() {
						@Override
						public void consume(IFile file) {
							result.add(file);
						}
					}));
				}
			}
		} catch (CoreException e) {
			// A CoreException ends the search; the files found so far are still returned.
			BlackBerryTabletCorePlugin.error(e);
		}
		return result;
	}
}
