package com.alrarix.tools.ide.bbt.debug.internal.ui.log.actions;

import com.alrarix.tools.ide.bbt.debug.internal.ui.log.DeviceLogView;

import org.eclipse.jface.action.Action;

/**
 * Listens to the target's log again, from its start.
 */
public class ResumeCollectionAction extends Action {

	private final DeviceLogView view;

	public ResumeCollectionAction(DeviceLogView view) {
		super("Resume"); //$NON-NLS-1$
		this.view = view;
		// Enabled only if, when this action is built, the view has a target and is not collecting.
		setEnabled(view.hasTarget() && !view.isCollecting());
	}

	@Override
	public void run() {
		view.setCollecting(true);
	}
}
