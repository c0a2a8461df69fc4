package com.alrarix.tools.ide.target.ui.internal;

import com.alrarix.tools.ide.target.core.model.ITargetDataElement;
import com.alrarix.tools.ide.target.core.model.ITargetElement;
import com.alrarix.tools.ide.target.ui.TargetElementLabelProvider;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.eclipse.ui.model.WorkbenchAdapter;

/**
 * Gives target elements the workbench adapter that workbench label providers and views read
 * their labels, images and children from.
 */
public class TargetElementAdapterFactory implements IAdapterFactory {

	/**
	 * One label provider serves every adapter; it keeps no state of its own.
	 */
	private static final TargetElementLabelProvider LABELS = new TargetElementLabelProvider();

	private static final IWorkbenchAdapter ADAPTER = new WorkbenchAdapter() {
		@Override
		public String getLabel(Object object) {
			return LABELS.getText(object);
		}

		@Override
		public ImageDescriptor getImageDescriptor(Object object) {
			return LABELS.getImageDescriptor(object);
		}

		@Override
		public Object[] getChildren(Object object) {
			// These casts hold because getAdapter hands this adapter out only for
			// ITargetDataElement.
			return ((ITargetDataElement) object).getChildren();
		}

		@Override
		public Object getParent(Object object) {
			return ((ITargetDataElement) object).getParent();
		}
	};

	public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
		// Gives only IWorkbenchAdapter, and only for data elements; everything else gets null.
		if (adapterType == IWorkbenchAdapter.class && adaptableObject instanceof ITargetDataElement) {
			return adapterType.cast(ADAPTER);
		}
		return null;
	}

	public Class<?>[] getAdapterList() {
		return new Class<?>[] { IWorkbenchAdapter.class };
	}
}
