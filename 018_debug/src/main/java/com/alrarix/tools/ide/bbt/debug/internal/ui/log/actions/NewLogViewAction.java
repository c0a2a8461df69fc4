package com.alrarix.tools.ide.bbt.debug.internal.ui.log.actions;

import com.alrarix.tools.ide.bbt.debug.internal.ui.log.DeviceLogView;
import com.alrarix.tools.ide.bbt.debug.ui.internal.BBTDebugUI;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

/**
 * Opens another device log view, listening to the same target as this one.
 */
public class NewLogViewAction extends Action {

	/**
	 * Shared by all instances. Each run hands out a new secondary id, so showView opens another
	 * view instead of bringing back an existing one.
	 */
	private static int count;

	private final DeviceLogView view;

	public NewLogViewAction(DeviceLogView view) {
		super("New Log View"); //$NON-NLS-1$
		this.view = view;
	}

	@Override
	public void run() {
		try {
			// The cast holds only while VIEW_ID is registered with a DeviceLogView. If opening
			// fails, the exception is logged and nothing else happens.
			DeviceLogView other = (DeviceLogView) view.getSite().getPage().showView(DeviceLogView.VIEW_ID,
					Integer.toString(++count), IWorkbenchPage.VIEW_ACTIVATE);
			// Without a target, the new view starts with none.
			if (view.hasTarget()) {
				other.setTargetConnection(view.getTargetConnection());
			}
		} catch (PartInitException e) {
			BBTDebugUI.log(e);
		}
	}
}
