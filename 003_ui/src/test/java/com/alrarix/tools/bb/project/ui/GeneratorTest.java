package com.alrarix.tools.bb.project.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.ide.bbt.internal.core.mbs.Language;
import com.alrarix.tools.ide.project.ui.model.IProjectGenerator;
import com.alrarix.tools.ide.project.ui.model.IProjectType;
import com.alrarix.tools.ide.project.ui.model.NewProject;
import com.alrarix.tools.model.AnnotationModel;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.jupiter.api.Test;
import testing.InPlatform;

/**
 * The project types' generators as the new-project wizard runs them, in the platform: defaults, then
 * the project's contents, then the post-creation jobs.
 */
class GeneratorTest {

	@Test
	void aLibraryIsGeneratedFromItsTemplateAndBuiltByItsJob() throws Throwable {
		// Runs library() inside a running platform instance.
		InPlatform.run(GeneratorTest.class, "library");
	}

	static void library() throws Exception {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceDescription description = workspace.getDescription();
		// Auto-build is off, so only the job under test builds the project.
		description.setAutoBuilding(false);
		workspace.setDescription(description);
		AnnotationModel model = new AnnotationModel();
		// The template adapter picks its template from this type's name and category.
		model.set(NewProject.PROJECT_TYPE, new IProjectType() {
			public String getName() {
				return "Shared library";
			}

			public ICategory getCategory() {
				return () -> "Library";
			}
		});
		// Both passes below use this list in the same order.
		List<IProjectGenerator> generators = List.of(new LegacyTemplateAdapter.EmptySharedLibrary(), new BlackBerryProjectGenerator());
		for (IProjectGenerator next : generators) {
			next.assignDefaults(model);
		}
		// The template's default name, replaced before the project is created.
		assertEquals("EmptyLibrary", model.get(NewProject.PROJECT_NAME));
		model.set(NewProject.PROJECT_NAME, "lib");
		model.set(BlackBerryProjectGenerator.LANGUAGE, Language.C);
		IProject project = workspace.getRoot().getProject("lib");
		// Create, open and contents run as one workspace operation, with no scheduling rule.
		workspace.run(monitor -> {
			project.create(monitor);
			project.open(monitor);
			for (IProjectGenerator next : generators) {
				next.createProjectContents(project, model, monitor);
			}
		}, null);

		// Language C selects the .c file of the template.
		assertEquals(project.getFile("src/library.c"), model.get(NewProject.FILE_TO_OPEN));
		// a library gets the full build only; the setup wizard is for applications
		List<Job> jobs = model.get(NewProject.POST_CREATION_JOBS);
		assertEquals(1, jobs.size());
		assertTrue(jobs.get(0) instanceof RunFullBuildJob);
		jobs.get(0).schedule();
		// Join waits for the build, so its result and output can be checked.
		jobs.get(0).join();
		assertTrue(jobs.get(0).getResult().isOK(), jobs.get(0).getResult().toString());
		// The project name "lib" with the library prefix gives liblib.so under Device-Debug.
		assertTrue(project.getFile("Device-Debug/liblib.so").exists());
	}
}
