/*
 * Opens the dialog for picking a system information log, parented on the shell of the view this
 * action belongs to; init must run before run, and selection changes are ignored.
 */
package com.alrarix.tools.ide.sysinfo.log.internal.ui;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

public class FindSysinfoLogActionDelegate implements IViewActionDelegate {

	private IViewPart fViewPart;

	public void init(IViewPart view) {
		fViewPart = view;
	}

	public void run(IAction action) {
			FindSysinfoLogDialog dialog = new FindSysinfoLogDialog(fViewPart.getSite().getShell());
			dialog.open();
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}
}
