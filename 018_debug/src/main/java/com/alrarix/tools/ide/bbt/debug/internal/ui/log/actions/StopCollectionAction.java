package com.alrarix.tools.ide.bbt.debug.internal.ui.log.actions;

import com.alrarix.tools.ide.bbt.debug.internal.ui.log.DeviceLogView;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Stops listening to the target's log; the entries shown stay.
 */
public class StopCollectionAction extends Action {

	private final DeviceLogView view;

	public StopCollectionAction(DeviceLogView view) {
		super("Stop"); //$NON-NLS-1$
		this.view = view;
		setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_ELCL_STOP));
		// Enabled only if the view is collecting when this action is built.
		setEnabled(view.isCollecting());
	}

	@Override
	public void run() {
		// Only collection stops; the table is not cleared here.
		view.setCollecting(false);
	}
}
