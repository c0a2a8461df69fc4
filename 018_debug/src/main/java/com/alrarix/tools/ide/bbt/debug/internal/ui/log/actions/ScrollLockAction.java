package com.alrarix.tools.ide.bbt.debug.internal.ui.log.actions;

import com.alrarix.tools.ide.bbt.debug.internal.ui.log.StreamPanel;

import org.eclipse.jface.action.Action;

/**
 * Keeps the table where it is while entries arrive, instead of following the last one.
 */
public class ScrollLockAction extends Action {

	private final StreamPanel panel;

	public ScrollLockAction(StreamPanel panel) {
		super("Scroll Lock", AS_CHECK_BOX); //$NON-NLS-1$
		this.panel = panel;
		// Starts from the panel's state. JFace flips a check-box action's state before calling
		// run, so run passes the new state.
		setChecked(panel.getScrollLock());
	}

	@Override
	public void run() {
		panel.setScrollLock(isChecked());
	}
}
