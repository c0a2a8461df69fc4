package com.alrarix.tools.ide.project.ui.model;

import com.alrarix.tools.model.Namespace;
import com.alrarix.tools.model.Property;
import com.alrarix.tools.model.properties.BasicProperty;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.jobs.Job;

/** The properties of a new project that the wizard, its panels and its generators share. */
public final class NewProject {

	private NewProject() {
	}

	public static final Namespace NS = new Namespace(NewProject.class);

	/**
	 * Set on finish from the trimmed name field. A value present when the page is shown becomes
	 * the field's proposed name.
	 */
	public static final Property<Object, String> PROJECT_NAME = new BasicProperty<>(NS, "projectName"); //$NON-NLS-1$

	public static final Property<Object, IProjectType> PROJECT_TYPE = new BasicProperty<>(NS, "projectType"); //$NON-NLS-1$

	/**
	 * Null when the type offers no templates.
	 */
	public static final Property<Object, IProjectTemplate> PROJECT_TEMPLATE = new BasicProperty<>(NS, "projectTemplate"); //$NON-NLS-1$

	/** The ids of the working set types the project may join. */
	public static final Property<Object, List<String>> SUPPORTED_WORKING_SET_TYPES = new BasicProperty<>(NS, "supportedWorkingSetTypes"); //$NON-NLS-1$

	/** The file opened in an editor once the project is created. */
	public static final Property<Object, IFile> FILE_TO_OPEN = new BasicProperty<>(NS, "fileToOpen"); //$NON-NLS-1$

	/** The jobs started once the project is created. */
	public static final Property<Object, List<Job>> POST_CREATION_JOBS = new BasicProperty<>(NS, "postCreationJobs"); //$NON-NLS-1$
}
