/*
 * Toggles the ANE project nature through ANEProjectNature. Adding also runs the inherited add step
 * afterwards, but removal does not call the inherited removal.
 */
package com.alrarix.tools.ide.bbt.internal.ane.ui.actions;

import com.alrarix.tools.bbt.internal.ui.actions.AbstractToggleNatureAction;
import com.alrarix.tools.ide.bbt.internal.ane.ANEProjectNature;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public class ToggleANENatureAction extends AbstractToggleNatureAction {

	public ToggleANENatureAction() {
	}

	@Override
	protected void addNature(IProject project) throws CoreException {
		ANEProjectNature.addNature(project);
		super.addNature(project);
	}


	@Override
	protected void removeNature(IProject project) throws CoreException {
		ANEProjectNature.removeNature(project);
	}

}
