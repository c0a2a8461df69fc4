package com.alrarix.tools.ide.fsys.ui;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * How a view shows a target's files and folders.
 */
public interface IFsysViewAdapter extends IWorkbenchAdapter {

	/**
	 * Asked before any listing, to show whether an element can expand.
	 */
	boolean hasChildren(Object element);

	/** @return the element's image; the flags ask for a variant of it */
	ImageDescriptor getImageDescriptorEx(Object element, int flags);

	String getName(Object element);
}
