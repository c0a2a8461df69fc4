package com.alrarix.tools.ide.bbt.debug.internal.ui.log.actions;

import com.alrarix.tools.ide.bbt.debug.internal.ui.log.DeviceLogView;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Empties the view's table; collecting goes on.
 */
public class ClearOutputAction extends Action {

	private final DeviceLogView view;

	public ClearOutputAction(DeviceLogView view) {
		super("Clear"); //$NON-NLS-1$
		this.view = view;
		// The icon comes from the workbench's shared images, so this action creates no image and
		// disposes none.
		setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_ETOOL_CLEAR));
	}

	@Override
	public void run() {
		// The view decides what clearing means; this action keeps no state of its own.
		view.clearOutput();
	}
}
