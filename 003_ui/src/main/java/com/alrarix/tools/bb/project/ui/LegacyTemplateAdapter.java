/*
 * Abstract generator that binds a wizard project type to one registered legacy template id. It
 * looks the template up once, when constructed, and assignDefaults stores it and its suggested
 * project name in the model. It creates no content itself, leaving that to the generator that
 * reads LEGACY_TEMPLATE. Each nested class fixes one template id.
 */
package com.alrarix.tools.bb.project.ui;

import com.alrarix.tools.ide.bbt.internal.core.mbs.ProjectTemplate;
import com.alrarix.tools.ide.bbt.internal.core.mbs.ProjectTemplateRegistry;
import com.alrarix.tools.ide.project.ui.model.IProjectGenerator;
import com.alrarix.tools.ide.project.ui.model.NewProject;
import com.alrarix.tools.model.AnnotationModel;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class LegacyTemplateAdapter implements IProjectGenerator {

	private ProjectTemplate template;

	public LegacyTemplateAdapter(String templateId) {
		// The template is fetched once here and kept for the adapter's whole lifetime.
		this.template = ProjectTemplateRegistry.INSTANCE.getTemplate(templateId);
	}

	public void assignDefaults(AnnotationModel model) {
		model.set(BlackBerryProjectGenerator.LEGACY_TEMPLATE, template);
		// The name is set every time, replacing any project name already in the model.
		model.set(NewProject.PROJECT_NAME, template.getProjectName());
	}

	/**
	 * This adds nothing to the project; only the model values set by assignDefaults take effect.
	 */
	public void createProjectContents(IProject project, AnnotationModel model, IProgressMonitor progress)
			throws CoreException {
	}

	public static class EmptyApp extends LegacyTemplateAdapter {
		public EmptyApp() {
			super("com.alrarix.tools.ide.bbt.core.app.empty");
		}
	}

	public static class EmptyScreenApp extends LegacyTemplateAdapter {
		public EmptyScreenApp() {
			super("com.alrarix.tools.ide.bbt.core.app.screen");
		}
	}

	public static class EmptyArchive extends LegacyTemplateAdapter {
		public EmptyArchive() {
			super("com.alrarix.tools.ide.bbt.core.archive.empty");
		}
	}

	public static class EmptySharedLibrary extends LegacyTemplateAdapter {
		public EmptySharedLibrary() {
			super("com.alrarix.tools.ide.bbt.core.shlib.empty");
		}
	}

	public static class OpenGL11 extends LegacyTemplateAdapter {
		public OpenGL11() {
			super("com.alrarix.tools.ide.bbt.core.app.OpenGLES1_1");
		}
	}

	public static class OpenGL20 extends LegacyTemplateAdapter {
		public OpenGL20() {
			super("com.alrarix.tools.ide.bbt.core.app.OpenGLES2_0");
		}
	}

}
