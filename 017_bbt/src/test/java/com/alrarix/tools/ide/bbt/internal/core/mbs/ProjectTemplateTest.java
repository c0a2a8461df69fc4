package com.alrarix.tools.ide.bbt.internal.core.mbs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;
import com.alrarix.tools.ide.bbt.internal.core.TestSDKs;
import com.alrarix.tools.utils.BasicSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.junit.jupiter.api.Test;
import testing.InPlatform;

/**
 * How a template's manifest expands: what it inherits from the bundled base of its type, how
 * values split, where files go, what it suits; and how build paths take the CPU.
 */
class ProjectTemplateTest {

	@Test
	void aManifestInheritsFromItsTypeSplitsItsListsAndPlacesItsFiles() throws Throwable {
		InPlatform.run(ProjectTemplateTest.class, "expand", TestSDKs::setUp);
	}

	static void expand() throws Exception {
		Path dir = Files.createTempDirectory("template");
		// Lists split on commas and semicolons, single quotes keep a space inside one flag, and
		// path.<source> moves one file.
		Files.writeString(dir.resolve("manifest.properties"), String.join("\n", "project.type=shlib-only", "project.name=Lib",
				"sources=a.c, b.cpp;util/c.c", "libs=m", "flags.compiler=-O2 '-DNAME=a b' $(CCFLAGS_$(CPU))",
				"path.b.cpp=src2/b.cpp", "desc.flags.compiler=Optimised"));
		ProjectTemplate template = ProjectTemplate.fromFilesystem(dir.toString());

		assertEquals(ArtifactType.SHLIB, template.getArtifactType());
		// shlib-only leaves out the archive variant.
		assertFalse(template.isArchiveVariantIncluded());
		assertEquals(List.of("a.c", "b.cpp", "util/c.c"), ImmutableList.copyOf(template.getSources()));
		// The quotes are dropped; nested macros stay as written.
		assertEquals(List.of("-O2", "-DNAME=a b", "$(CCFLAGS_$(CPU))"), ImmutableList.copyOf(template.getCompilerFlags()));
		// comments come from the bundled shared-library base unless the template has its own
		assertEquals("Libraries to link with", template.getLibsComment());
		assertEquals("Optimised", template.getCompilerFlagsComment());
		// The template sets no output name, so the base's pattern applies.
		assertEquals("{0}", template.getOutputNamePattern());
		// an unnamed template is marked, not empty
		assertEquals("!template.name", template.getName());

		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("any");
		// path.b.cpp sends b.cpp to src2.
		assertEquals("src2/b.cpp", template.getDestination(project, "b.cpp").getProjectRelativePath().toString());
		// With no path.<source>, a source goes to the project root under its file name, losing its
		// folders.
		assertEquals("c.c", template.getDestination(project, "util/c.c").getProjectRelativePath().toString());
		// A .cpp source makes the template C++ only.
		assertTrue(template.isCompatibleWith(Language.CPP));
		assertFalse(template.isCompatibleWith(Language.C));

		// A folder without manifest.properties cannot be read as a template.
		assertThrows(CoreException.class, () -> ProjectTemplate.fromFilesystem(Files.createTempDirectory("none").toString()));
	}

	@Test
	void aTemplateOfNoKnownTypeSuitsOnlyMakefileProjects() throws Throwable {
		InPlatform.run(ProjectTemplateTest.class, "custom", TestSDKs::setUp);
	}

	static void custom() throws Exception {
		Path dir = Files.createTempDirectory("custom");
		// An unknown type gives no artifact type and suits makefile projects alone; the .C
		// extension counts as C++.
		Files.writeString(dir.resolve("manifest.properties"), "project.type=custom\nsources=main.C\n");
		ProjectTemplate template = ProjectTemplate.fromFilesystem(dir.toString());
		assertEquals(null, template.getArtifactType());
		assertTrue(template.isCompatibleWith(BuildStyle.MAKEFILE));
		assertFalse(template.isCompatibleWith(BuildStyle.MANAGED));
		assertTrue(template.isCompatibleWith(Language.CPP));
	}

	@Test
	void theRegisteredTemplatesKeepTheirCategories() throws Throwable {
		InPlatform.run(ProjectTemplateTest.class, "registry", TestSDKs::setUp);
	}

	static void registry() {
		ProjectTemplate screen = ProjectTemplateRegistry.INSTANCE.getTemplate(ProjectTemplateRegistry.TEMPLATE_EMPTY_SCREEN_APP);
		assertTrue(screen.isInCategory(ProjectTemplateRegistry.CATEGORY_APPLICATION));
		assertFalse(screen.isInCategory(ProjectTemplateRegistry.CATEGORY_SHARED_LIBRARY));
		assertEquals(List.of("screen"), ImmutableList.copyOf(screen.getLibnames()));
		// The archive category holds just the empty archive template.
		assertEquals(List.of(ProjectTemplateRegistry.INSTANCE.getTemplate(ProjectTemplateRegistry.TEMPLATE_EMPTY_ARCHIVE)),
				List.copyOf(ProjectTemplateRegistry.INSTANCE.getTemplates(ProjectTemplateRegistry.CATEGORY_ARCHIVE)));
	}

	@Test
	void buildPathsTakeTheCPUAndOtherMacrosBecomeBuildVariables() throws Throwable {
		InPlatform.run(ProjectTemplateTest.class, "macros", TestSDKs::setUp);
	}

	static void macros() {
		NewProjectDescriptor desc = new NewProjectDescriptor(ResourcesPlugin.getWorkspace(), new BasicSettings("test"));
		// $(CPU) becomes arm for the device and x86 for the simulator, and other $(X) macros
		// become ${X}; the build variant does not change the result.
		assertEquals("${QNX_TARGET}/arm/usr/lib", desc.substituteMacros("$(QNX_TARGET)/$(CPU)/usr/lib", MBSUtil.DEVICE, BuildVariant.NULL));
		assertEquals("${QNX_TARGET}/x86/usr/lib", desc.substituteMacros("$(QNX_TARGET)/$(CPU)/usr/lib", MBSUtil.SIMULATOR, BuildVariant.DEBUG));
	}
}
