package com.alrarix.tools.ide.target.ui;

import com.alrarix.tools.ide.target.core.model.DataKey;
import com.alrarix.tools.ide.target.core.model.ITargetDataElement;
import com.alrarix.tools.ide.target.core.model.ITargetRefreshRequest;

import org.eclipse.jface.action.Action;

/**
 * Refreshes keys of an element in the background, showing the job's progress.
 */
public class RefreshAction extends Action {

	protected final ITargetDataElement element;
	protected final DataKey[] keys;

	public RefreshAction(ITargetDataElement element, DataKey[] keys) {
		super("Refresh"); //$NON-NLS-1$
		this.element = element;
		this.keys = keys;
	}

	@Override
	public void run() {
		ITargetRefreshRequest request = element.createRefreshRequest(keys);
		// The job's progress is shown to the user.
		request.showProgress(true);
		// The request disposes itself when it ends, and this action keeps no hold on it.
		request.setDisposeOnCompletion(true);
		request.start();
	}
}
