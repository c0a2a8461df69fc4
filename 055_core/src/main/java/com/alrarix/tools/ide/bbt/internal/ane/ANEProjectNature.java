package com.alrarix.tools.ide.bbt.internal.ane;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

/**
 * The nature of the projects that build the native libraries of an AIR native extension; such a
 * project holds the extension's extension.xml and is exported as an extension file.
 */
public class ANEProjectNature implements IProjectNature {

	public static final String NATURE_ID = "com.alrarix.tools.ide.bbt.ane.core.aneNature"; //$NON-NLS-1$

	private IProject project;

	/** Whether the project is open and has the nature. */
	public static boolean hasNature(IProject project) {
		try {
			// A closed project or a null one counts as without the nature, as does a failure to
			// read it.
			return project != null && project.isOpen() && project.hasNature(NATURE_ID);
		} catch (CoreException e) {
			return false;
		}
	}

	public static void addNature(IProject project) throws CoreException {
		setNature(project, true);
	}

	public static void removeNature(IProject project) throws CoreException {
		setNature(project, false);
	}

	private static void setNature(IProject project, boolean add) throws CoreException {
		IProjectDescription description = project.getDescription();
		// A LinkedHashSet keeps the existing order of the natures and holds the id at most once.
		Set<String> ids = new LinkedHashSet<String>(Arrays.asList(description.getNatureIds()));
		// The description is written only when adding or removing really changed the nature set.
		if (add ? ids.add(NATURE_ID) : ids.remove(NATURE_ID)) {
			description.setNatureIds(ids.toArray(new String[ids.size()]));
			project.setDescription(description, null);
		}
	}

	@Override
	public void configure() throws CoreException {
		// the nature has no builder of its own
	}

	@Override
	public void deconfigure() throws CoreException {
		// the nature has no builder of its own
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public void setProject(IProject project) {
		this.project = project;
	}
}
