package com.alrarix.tools.ide.target.ui;

import com.alrarix.tools.ide.target.core.model.ITargetDataElement;
import com.alrarix.tools.ide.target.core.model.ITargetElement;
import com.alrarix.tools.ide.target.core.model.ProcessHelper;
import com.alrarix.tools.ide.target.core.model.ThreadHelper;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Labels of target elements: a system by the target's name, a process by its program's name and
 * pid, a thread by its name and tid.
 */
public class TargetElementLabelProvider extends LabelProvider {

	@Override
	public String getText(Object element) {
		if (element instanceof ITargetDataElement) {
			ITargetDataElement data = (ITargetDataElement) element;
			switch (data.getType()) {
			case ITargetElement.TYPE_PROC:
				// Processes read as short name, then pid: "/bin/p1" with pid 101 shows as "p1
				// (101)".
				return ProcessHelper.getShortName(data) + " (" + ProcessHelper.getPid(data) + ")"; //$NON-NLS-1$ //$NON-NLS-2$
			case ITargetElement.TYPE_THREAD:
				return ThreadHelper.getThreadName(data) + " (" + ThreadHelper.getTid(data) + ")"; //$NON-NLS-1$ //$NON-NLS-2$
			default:
				// Systems and any other types show the element's name.
				return data.getName();
			}
		}
		// Objects that are not target elements get LabelProvider's default text.
		return super.getText(element);
	}

	@Override
	public Image getImage(Object element) {
		String key = getImageKey(element);
		return key == null ? null : TargetImages.getImage(key);
	}

	/** @return the descriptor of the element's image, or null */
	public ImageDescriptor getImageDescriptor(Object element) {
		String key = getImageKey(element);
		return key == null ? null : TargetImages.getImageDescriptor(key);
	}

	/**
	 * Shared by getImage and getImageDescriptor, so both always agree.
	 */
	private static String getImageKey(Object element) {
		// Objects that are not elements get no image. Every type other than process and thread,
		// systems included, gets the target image.
		if (!(element instanceof ITargetElement)) {
			return null;
		}
		switch (((ITargetElement) element).getType()) {
		case ITargetElement.TYPE_PROC:
			return TargetImages.IMAGE_PROCESS;
		case ITargetElement.TYPE_THREAD:
			return TargetImages.IMAGE_THREAD;
		default:
			return TargetImages.IMAGE_TARGET;
		}
	}
}
