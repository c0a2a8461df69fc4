/*
 * Project generator that turns wizard model values into a NewProjectDescriptor and runs it to
 * create the project. The panels and template adapters write the template, language, build style
 * and configuration under the property keys declared here. assignDefaults seeds the working set
 * types. createProjectContents copies each value that is present into the descriptor, creates the
 * project, records the file to open and queues follow-up jobs.
 */
package com.alrarix.tools.bb.project.ui;

import com.alrarix.tools.ide.bbt.internal.core.mbs.BuildStyle;
import com.alrarix.tools.ide.bbt.internal.core.mbs.Language;
import com.alrarix.tools.ide.bbt.internal.core.mbs.NewProjectDescriptor;
import com.alrarix.tools.ide.bbt.internal.core.mbs.ProjectTemplate;
import com.alrarix.tools.ide.project.ui.model.IProjectGenerator;
import com.alrarix.tools.ide.project.ui.model.IProjectType;
import com.alrarix.tools.ide.project.ui.model.NewProject;
import com.alrarix.tools.model.AnnotationModel;
import com.alrarix.tools.model.Namespace;
import com.alrarix.tools.model.Property;
import com.alrarix.tools.model.properties.BasicProperty;
import com.alrarix.tools.utils.BasicSettings;
import com.alrarix.tools.utils.ISettings;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class BlackBerryProjectGenerator implements IProjectGenerator {

	public static final Namespace NS = new Namespace(
			BlackBerryProjectGenerator.class);

	public static final Property<Object, ProjectTemplate> LEGACY_TEMPLATE = new BasicProperty<>(
			NS, "template");

	public static final Property<Object, Language> LANGUAGE = new BasicProperty<>(
			NS, "language");

	public static final Property<Object, BuildStyle> BUILD_STYLE = new BasicProperty<>(
			NS, "buildStyle");

	public static final Property<Object, String> ACTIVE_CONFIGURATION = new BasicProperty<>(
			NS, "activeConfiguration");

	/**
	 * These are the working set page ids that assignDefaults offers for the new project.
	 */
	public static final String CDT_WORKING_SET_ID = "org.eclipse.cdt.ui.CElementWorkingSetPage";
	public static final String RESOURCE_WORKING_SET_ID = "org.eclipse.ui.resourceWorkingSetPage";

	@Override
	public void assignDefaults(AnnotationModel model) {
		// Defaults are added only when no working set type is recorded yet, so types already
		// present are left as they are.
		if (model.get(NewProject.SUPPORTED_WORKING_SET_TYPES) == null) {
			model.add(NewProject.SUPPORTED_WORKING_SET_TYPES,
					CDT_WORKING_SET_ID);
			model.add(NewProject.SUPPORTED_WORKING_SET_TYPES,
					RESOURCE_WORKING_SET_ID);
		}
	}

	@Override
	public void createProjectContents(IProject project, AnnotationModel model,
			IProgressMonitor progress) throws CoreException {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		ISettings settings = new BasicSettings("empty-project");
		NewProjectDescriptor descriptor = new NewProjectDescriptor(workspace,
				settings);
		descriptor.setCreateAssetsFolder(true);
		descriptor.setCreatePublicIncludeFolder(true);
		descriptor.setIgnoreReadmes(true);
		// A missing template is only logged, and creation still goes ahead.
		ProjectTemplate template = model.get(LEGACY_TEMPLATE);
		if (template != null) {
			descriptor.setTemplate(template);
		} else {
			BlackBerryNewProjectPlugin.error("Template is not specified");
		}
		descriptor.setProjectName(model.get(NewProject.PROJECT_NAME));
		// Language, build style and active configuration are optional: a null value leaves the
		// descriptor's own setting in place.
		Language language = model.get(LANGUAGE);
		if (language != null) {
			descriptor.setLanguage(language);
		}
		BuildStyle buildStyle = model.get(BUILD_STYLE);
		if (buildStyle != null) {
			descriptor.setBuildStyle(buildStyle);
		}
		String activeConfiguration = model.get(ACTIVE_CONFIGURATION);
		if (activeConfiguration != null) {
			descriptor.setInitialActiveConfigurationName(activeConfiguration);
		}
		descriptor.setProjectInitializationEnabled(false);
		descriptor.createProject(project, progress);
		model.set(NewProject.FILE_TO_OPEN, descriptor.getFileToOpen());
		// Follow-up jobs are queued in the model rather than run here, and a full build is queued
		// for every project type.
		model.add(NewProject.POST_CREATION_JOBS, new RunFullBuildJob(project));
		// The category name must match exactly, including case.
		if (model.get(NewProject.PROJECT_TYPE).getCategory().getName()
				.equals("Application")) {
			// The Setup Wizard should be launched only if creating an
			// Application project.
			model.add(NewProject.POST_CREATION_JOBS, new LaunchSetupWizardJob(
					project));
		}

	}

}
