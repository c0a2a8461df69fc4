package com.alrarix.tools.bbt.internal.ui.actions;

import com.alrarix.tools.bbt.core.BBTProjectNature;
import com.alrarix.tools.bbt.internal.ui.Activator;
import com.alrarix.tools.utils.Adaptables;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a nature to the selected projects, or removes it from those that have it. The nature is
 * named in plugin.xml after the action's class (<code>class="MyToggle:nature.id"</code>); without
 * it, it is the device application nature. The action is checked when every selected project has
 * the nature. Subclasses add or remove more than the one nature.
 */
public abstract class AbstractToggleNatureAction implements IObjectActionDelegate, IExecutableExtension {

	private String natureId = BBTProjectNature.NATURE_ID;
	private ISelection selection;
	private IWorkbenchPart part;

	@Override
	public void setInitializationData(IConfigurationElement config, String propertyName, Object data) {
		// Missing or empty data keeps the device application nature.
		if (data instanceof String && !((String) data).isEmpty()) {
			natureId = (String) data;
		}
	}

	@Override
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		part = targetPart;
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		this.selection = selection;
		List<IProject> projects = getProjects();
		// With no open project selected, the action stays unchecked.
		boolean all = !projects.isEmpty();
		for (IProject next : projects) {
			all &= hasNature(next);
		}
		action.setChecked(all);
	}

	@Override
	public void run(IAction action) {
		// Each project is toggled on its own state, so a mixed selection swaps each one. A failure
		// is logged and shown, and the remaining projects still run.
		for (IProject next : getProjects()) {
			try {
				if (hasNature(next)) {
					removeNature(next);
				} else {
					addNature(next);
				}
			} catch (CoreException e) {
				Activator.error(e);
				if (part != null) {
					ErrorDialog.openError(part.getSite().getShell(), null, null, e.getStatus());
				}
			}
		}
	}

	private boolean hasNature(IProject project) {
		try {
			// A closed project, or one whose natures cannot be read, counts as not having the
			// nature.
			return project.isOpen() && project.hasNature(natureId);
		} catch (CoreException e) {
			return false;
		}
	}

	private List<IProject> getProjects() {
		List<IProject> result = new ArrayList<IProject>();
		if (selection instanceof IStructuredSelection) {
			for (Object next : ((IStructuredSelection) selection).toList()) {
				IProject project = Adaptables.adapt(next, IProject.class);
				// Closed projects, and items that do not adapt to a project, are left out.
				if (project != null && project.isOpen()) {
					result.add(project);
				}
			}
		}
		return result;
	}

	/** Gives the project the device application nature. */
	protected void addNature(IProject project) throws CoreException {
		// This adds the device application nature whatever natureId the checks use.
		BBTProjectNature.addNature(project);
	}

	/** Takes the device application nature from the project. */
	protected void removeNature(IProject project) throws CoreException {
		BBTProjectNature.removeNature(project);
	}
}
