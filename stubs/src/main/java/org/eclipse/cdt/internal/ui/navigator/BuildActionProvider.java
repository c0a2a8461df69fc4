/*
 * Stand-in for CDT UI's build action of the Project Explorer (org.eclipse.cdt.ui): the host's
 * resource actions offer Build Project only while Build Automatically is off; a C/C++ project (or
 * a resource in it), whose builder answers automatic builds only where its configuration enables
 * them, is offered Build Project while it is on, whenever the project has a builder that is not
 * built on save.
 */
package org.eclipse.cdt.internal.ui.navigator;

import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.actions.BuildAction;
import org.eclipse.ui.navigator.CommonActionProvider;
import org.eclipse.ui.navigator.ICommonActionExtensionSite;
import org.eclipse.ui.navigator.ICommonMenuConstants;

public class BuildActionProvider extends CommonActionProvider {
	private BuildAction buildAction;

	@Override
	public void init(ICommonActionExtensionSite site) {
		super.init(site);
		buildAction = new BuildAction(site.getViewSite()::getShell, IncrementalProjectBuilder.INCREMENTAL_BUILD);
	}

	@Override
	public void fillContextMenu(IMenuManager menu) {
		if (ResourcesPlugin.getWorkspace().isAutoBuilding()) {
			buildAction.selectionChanged((IStructuredSelection) getContext().getSelection());
			if (buildAction.isEnabled()) {
				menu.appendToGroup(ICommonMenuConstants.GROUP_BUILD, buildAction);
			}
		}
	}
}
