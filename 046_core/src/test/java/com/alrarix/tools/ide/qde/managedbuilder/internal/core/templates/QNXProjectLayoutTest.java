package com.alrarix.tools.ide.qde.managedbuilder.internal.core.templates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alrarix.tools.ide.qde.managedbuilder.core.BuildDefinitions;
import com.alrarix.tools.ide.utils.target.TargetCPU;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.CommonBuilder;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.cdt.managedbuilder.internal.core.ToolChain;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testing.InPlatform;

class QNXProjectLayoutTest {
	private static final TargetCPU.Variant DEVICE = TargetCPU.variantForKey("armle-v7");
	private static final TargetCPU.Variant SIMULATOR = TargetCPU.X86.le();

	@TempDir
	File workspace;

	@Test
	void aGeneratedProjectBuildsWithMakeAndIsDiscovered() throws Exception {
		File project = new File(workspace, "hello");
		project.mkdir();
		Files.writeString(new File(project, "hello.c").toPath(),
				"#include <stdio.h>\nint main(void) { puts(GREETING); return 0; }\n");
		// The OPTIONS placement defines GREETING as the C string "hi", quoted for the shell. Every
		// other placement gets the BUILDNAME line.
		IMakefileContentProvider content = (layout, placement) -> placement == BuildOptionTypeKind.PlacementKind.OPTIONS
				? "CCFLAGS+=-DGREETING='\"hi\"'"
				: "BUILDNAME=$(IMAGE_PREF_$(BUILD_TYPE))$(NAME)$(IMAGE_SUFF_$(BUILD_TYPE))";
		// Two CPUs and the variants "r" and "g" are generated, with no internal makefile and no OS
		// layer.
		new QNXProjectLayout().withoutQNXInternalMakefile().withoutOSLayer().withCPU(DEVICE).withCPU(SIMULATOR)
				.withOutput(OutputKind.EXECUTABLE).withVariant("r").withVariant("g")
				.withMakefileContent(Collections.singletonMap(Path.EMPTY, content))
				.generate(IQNXProjectContext.Factory.INSTANCE.create(FolderProject.create(project)));

		// the SDK whose compiler driver qcc the pom puts on the PATH
		assertEquals(0, InPlatform.makeSdk(new File("target/sdk").toPath(), new File(workspace, "qnx").toPath()));

		// a makefile configuration, built as the managed build's builder builds it
		BuildDefinitions.load();
		ToolChain toolChain = (ToolChain) ManagedBuildManager.getExtensionToolChain("com.alrarix.qcc.toolChain");
		Configuration config = new Configuration(new ManagedProject(null), toolChain,
				ManagedBuildManager.calculateChildId(toolChain.getId(), null), "Simulator-Debug");
		IBuilder builder = ManagedBuildManager.getExtensionBuilder("org.eclipse.cdt.build.core.settings.default.builder");
		// Switching to the default settings builder turns the configuration into a makefile build,
		// which the next assertion checks.
		config.changeBuilder(builder, ManagedBuildManager.calculateChildId(builder.getId(), null), builder.getName());
		// make runs in the generated project folder.
		config.getEditableBuilder().setBuildPath(project.getAbsolutePath());
		assertFalse(config.isManagedBuildOn());
		assertEquals(0, CommonBuilder.make(config, "all", null));

		// The x86 binary of variant "g" runs on the host. Its output "hi" proves the OPTIONS
		// content reached the compile.
		Process hello = new ProcessBuilder(new File(project, "x86/o-g/hello").getPath()).start();
		assertEquals("hi", new String(hello.getInputStream().readAllBytes()).trim());

		QNXProjectLayout found = new QNXProjectLayout().discoverExisting(FolderProject.create(project));
		// Discovery returns the CPUs in the order device, then simulator.
		assertEquals(Arrays.asList(DEVICE, SIMULATOR), found.getCPUVariants());
		assertEquals(Arrays.asList(OutputKind.EXECUTABLE), found.getOutputs());
		assertEquals(new Path("x86/o-g"), found.getVariantFolders(SIMULATOR, found.getBuildVariant(true)).iterator().next());
		assertEquals(new Path("arm/o.le-v7"), found.getVariantFolders(DEVICE, found.getBuildVariant("")).iterator().next());

		// The clean target must remove what the build made.
		assertEquals(0, CommonBuilder.make(config, "clean", null));
		assertFalse(new File(project, "x86/o-g/hello").exists());
	}

	@Test
	void aProjectWithoutMakefileIsNoRecursiveMakeProject() {
		// An empty folder has no makefile, so discovery fails with a CoreException.
		assertThrows(CoreException.class, () -> new QNXProjectLayout().discoverExisting(FolderProject.create(workspace)));
	}
}
