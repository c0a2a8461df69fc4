package com.brarovia.tad.tools.qml.project.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarovia.tad.tools.qml.project.TestSDK;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.junit.jupiter.api.Test;
import testing.InPlatform;

/** The template catalogue: the plug-in's templates, shared templates, user templates and bad folders. */
public class TemplateProviderTest {

	/**
	 * Root of the plug-in's bundled templates, resolved through the platform URL scheme.
	 */
	static final String TEMPLATES = "platform:/plugin/com.brarovia.tad.tools.qml.project/templates/";

	/** The plug-in's template with the name. */
	public static com.alrarix.tools.ide.project.ui.model.IProjectTemplate find(String name) {
		// Builds a new provider on each call. Answers null when no template has the name.
		for (com.alrarix.tools.ide.project.ui.model.IProjectTemplate next : new TemplateProvider(TEMPLATES).getTemplates()) {
			if (next.getName().equals(name)) {
				return next;
			}
		}
		return null;
	}

	@Test
	void thePluginsTemplatesAreListedAndASharedOneFallsBackToItsParent() throws Throwable {
		InPlatform.run(TemplateProviderTest.class, "catalogue", TestSDK::setUp);
	}

	static void catalogue() throws Exception {
		List<String> names = new ArrayList<String>();
		// The first root holds nothing. The listing shows only the plug-in's two templates, in
		// this order.
		for (com.alrarix.tools.ide.project.ui.model.IProjectTemplate next : new TemplateProvider("platform:/plugin/none/", TEMPLATES).getTemplates()) {
			names.add(next.getName() + ": " + next.getDescription());
		}
		assertEquals(List.of("helloApp: An application with one QML page that greets the user.",
				"listApp: An application whose QML page shows a list."), names);
		AbstractTemplate list = (AbstractTemplate) find("listApp");
		// listApp is a shared template: its sources come from its parent, as the resources below
		// show.
		assertEquals(List.of("main.cpp"), list.getAttributeMany("sources"));
		// Its own listview folder supplies main.qml, while main.cpp falls back to the parent's
		// standard folder.
		assertTrue(list.getResource("main.qml").toString().endsWith("templates/listview/main.qml"));
		assertTrue(list.getResource("main.cpp").toString().endsWith("templates/standard/main.cpp"));
		assertTrue(list.isSupportedProfile());
	}

	@Test
	void aFolderWithoutCatalogueHoldsUserTemplatesThatRenderTheirFiles() throws Throwable {
		InPlatform.run(TemplateProviderTest.class, "userTemplates", TestSDK::setUp);
	}

	static void userTemplates() throws Exception {
		// A folder with no catalogue: each sub-folder with a manifest.properties becomes one
		// template.
		File dir = Files.createTempDirectory("user").toFile();
		File mine = new File(dir, "mine");
		mine.mkdir();
		Files.writeString(new File(mine, "manifest.properties").toPath(),
				"template.name=Mine\ntemplate.desc=My template\nsources=a.cpp, b.cpp\nopen.file=src/a.cpp\n");
		// $(project) is the plain name and $(safe_project) its identifier form, e.g. user-app
		// becomes user_app.
		Files.writeString(new File(mine, "a.cpp").toPath(), "// $(project) as $(safe_project)\n");
		List<com.alrarix.tools.ide.project.ui.model.IProjectTemplate> templates = new ArrayList<>(
				new TemplateProvider(dir.toURI().toString()).getTemplates());
		assertEquals(1, templates.size());
		AbstractTemplate template = (AbstractTemplate) templates.get(0);
		assertEquals("My template", template.getDescription());

		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("user-app");
		project.create(null);
		project.open(null);
		// b.cpp is listed but missing: rendering stops there, after a.cpp
		CoreException missing = assertThrows(CoreException.class,
				() -> template.render(project, null, project.getFolder("assets"), project.getFolder("src")));
		// The message names the target path under the source folder, not the template's own file.
		assertTrue(missing.getMessage().startsWith("Cannot read the template of src/b.cpp"));
		// Files rendered before the failure stay in the project.
		assertEquals("// user-app as user_app\n", new String(project.getFile("src/a.cpp").getContents().readAllBytes()));
	}
}
