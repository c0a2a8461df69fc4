package com.alrarix.tools.ide.fsys.ui;

import com.alrarix.tools.ide.fsys.core.FsysFileResource;
import com.alrarix.tools.ide.fsys.core.FsysFolderResource;
import com.alrarix.tools.ide.fsys.core.FsysResource;
import com.alrarix.tools.ide.fsys.core.IFsysResource;

import java.io.IOException;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * A target folder as the workbench shows it: it is its own view adapter, showing whichever
 * target file or folder it is asked about; its subfolders are workbench folders too, and its files
 * are shown through it.
 */
public class FsysWFolderResource extends FsysFolderResource implements IAdaptable, IFsysViewAdapter {

	public FsysWFolderResource(String name, FsysFolderResource parent) {
		super(name, parent);
	}

	/**
	 * A folder answers both view-adapter types itself; since IFsysViewAdapter extends
	 * IWorkbenchAdapter, the cast holds for both.
	 */
	public <T> T getAdapter(Class<T> adapter) {
		if (adapter == IFsysViewAdapter.class || adapter == IWorkbenchAdapter.class) {
			return adapter.cast(this);
		}
		return Platform.getAdapterManager().getAdapter(this, adapter);
	}

	/**
	 * These overrides keep the whole tree of workbench kinds: listed folders adapt to themselves,
	 * listed files through WFile.
	 */
	@Override
	protected FsysFolderResource createFolder(String folderName) {
		return new FsysWFolderResource(folderName, this);
	}

	@Override
	protected FsysFileResource createFile(String fileName) {
		return new WFile(fileName, this);
	}

	/** A file of a workbench folder, whose view adapter is that folder's. */
	private static class WFile extends FsysFileResource implements IAdaptable {

		WFile(String name, FsysWFolderResource parent) {
			super(name, parent);
		}

		public <T> T getAdapter(Class<T> adapter) {
			if (adapter == IFsysViewAdapter.class || adapter == IWorkbenchAdapter.class) {
				return adapter.cast(parent);
			}
			return Platform.getAdapterManager().getAdapter(this, adapter);
		}
	}

	/**
	 * Decided by type alone, with no call to the target; an empty folder still shows as
	 * expandable.
	 */
	public boolean hasChildren(Object element) {
		return element instanceof FsysFolderResource;
	}

	/** @return a folder's content; a failure to list it is logged and shows no content */
	public Object[] getChildren(Object element) {
		// Any folder is listed, not only this one; each call asks the target again.
		if (element instanceof FsysFolderResource) {
			try {
				return ((FsysFolderResource) element).getContent();
			} catch (IOException e) {
				Platform.getLog(FsysWFolderResource.class).log(new Status(IStatus.ERROR,
						"com.alrarix.tools.ide.fsys.ui", "Cannot list " + element, e)); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return new Object[0];
	}

	public ImageDescriptor getImageDescriptor(Object element) {
		return PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(
				element instanceof FsysFolderResource ? ISharedImages.IMG_OBJ_FOLDER : ISharedImages.IMG_OBJ_FILE);
	}

	/**
	 * The flags are ignored; every variant is the plain image.
	 */
	public ImageDescriptor getImageDescriptorEx(Object element, int flags) {
		return getImageDescriptor(element);
	}

	public String getLabel(Object element) {
		return getName(element);
	}

	public String getName(Object element) {
		// Elements that are not resources show their string form, "null" for null.
		return element instanceof IFsysResource ? ((IFsysResource) element).getName() : String.valueOf(element);
	}

	public Object getParent(Object element) {
		// The root, and anything not a resource, has no parent.
		return element instanceof FsysResource ? ((FsysResource) element).getParent() : null;
	}
}
