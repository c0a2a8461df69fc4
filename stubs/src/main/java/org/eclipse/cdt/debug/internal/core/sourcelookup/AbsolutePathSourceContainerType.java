// Stand-in for Eclipse CDT debug's absolute-path source container type
// (org.eclipse.cdt.debug.core.containerType.absolutePath): a source file named by its absolute
// path is found where it is, in the workspace when a project holds it.
package org.eclipse.cdt.debug.internal.core.sourcelookup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.ISourceContainerType;
import org.eclipse.debug.core.sourcelookup.containers.AbstractSourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.AbstractSourceContainerTypeDelegate;
import org.eclipse.debug.core.sourcelookup.containers.LocalFileStorage;

public class AbsolutePathSourceContainerType extends AbstractSourceContainerTypeDelegate {

	static final String ID = "org.eclipse.cdt.debug.core.containerType.absolutePath"; //$NON-NLS-1$

	@Override
	public ISourceContainer createSourceContainer(String memento) throws CoreException {
		return new AbstractSourceContainer() {
			@Override
			public Object[] findSourceElements(String name) throws CoreException {
				File file = new File(name);
				if (!file.isAbsolute() || !file.isFile()) {
					return EMPTY;
				}
				List<Object> found = new ArrayList<Object>();
				for (IFile f : ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(file.toURI())) {
					found.add(f);
				}
				if (found.isEmpty()) {
					found.add(new LocalFileStorage(file));
				}
				return found.toArray();
			}

			@Override
			public String getName() {
				return "Absolute File Path"; //$NON-NLS-1$
			}

			@Override
			public ISourceContainerType getType() {
				return getSourceContainerType(ID);
			}
		};
	}

	@Override
	public String getMemento(ISourceContainer container) throws CoreException {
		return "AbsolutePath"; //$NON-NLS-1$
	}
}
