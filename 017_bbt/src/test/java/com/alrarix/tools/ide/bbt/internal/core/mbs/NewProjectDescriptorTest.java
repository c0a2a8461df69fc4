package com.alrarix.tools.ide.bbt.internal.core.mbs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.bbt.core.model.BlackBerryTabletXML;
import com.alrarix.tools.bbt.core.sdk.IBBTConfiguration;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.ide.bbt.core.BBTNativeSDK;
import com.alrarix.tools.ide.bbt.internal.core.TestSDKs;
import com.alrarix.tools.ide.bbt.internal.core.expressions.BBTNativePropertyTester;
import com.alrarix.tools.utils.BasicSettings;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.CCProjectNature;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.Test;
import testing.InPlatform;

/**
 * New projects from the registered templates, in the platform: their C/C++ build configurations,
 * the app descriptor linked to them, and the property tester that tells executable projects.
 */
public class NewProjectDescriptorTest {

	@Test
	void anApplicationGetsItsBuildConfigurationsAndADescriptorLinkedToThem() throws Throwable {
		InPlatform.run(NewProjectDescriptorTest.class, "application", TestSDKs::setUp);
	}

	static void application() throws Exception {
		IProject project = create("app", ProjectTemplateRegistry.TEMPLATE_EMPTY_APPLICATION, Language.CPP, BuildStyle.MANAGED);

		ICProjectDescription cdesc = CoreModel.getDefault().getProjectDescription(project, false);
		List<String> names = new ArrayList<String>();
		for (ICConfigurationDescription next : cdesc.getConfigurations()) {
			names.add(next.getName());
		}
		// Seven configurations in this order; there is no Simulator-Release.
		assertEquals(List.of("Device-Debug", "Device-Release", "Device-Profile", "Device-Coverage", "Simulator-Debug",
				"Simulator-Profile", "Simulator-Coverage"), names);
		assertEquals("Device-Debug", cdesc.getActiveConfiguration().getName());
		// The active configuration parses binaries as ELF.
		assertEquals("org.eclipse.cdt.core.ELF", cdesc.getActiveConfiguration().get("org.eclipse.cdt.core.BinaryParser")[0].getID());
		IConfiguration release = ManagedBuildManager.getConfigurationForDescription(cdesc.getConfigurationByName("Device-Release"));
		// Device-Release must carry the RELEASE variant and the armle-v7 CPU.
		assertEquals(BuildVariant.RELEASE, MBSUtil.getBuildVariant(release));
		assertEquals("armle-v7", MBSUtil.getCPU(release).key());
		assertTrue(project.hasNature(CCProjectNature.CC_NATURE_ID));
		// Even a C++ project gets src/main.c; the template's file starts with a comment naming the
		// project.
		assertTrue(new String(project.getFile("src/main.c").getContents().readAllBytes()).startsWith("/* app */"));

		// the descriptor has a configuration for each build configuration, whose entry point is its build output
		IBlackBerryTabletSDKDescriptor sdk = IBlackBerryTabletSDKDescriptor.IRegistry.INSTANCE.getSDK(BBTNativeSDK.KIND, project);
		BlackBerryTabletXML xml = sdk.getBlackBerryTabletXML(project);
		assertEquals("bar-descriptor.xml", xml.getFile().getName());
		List<String> configurations = new ArrayList<String>();
		for (IBBTConfiguration next : xml.getConfiguration().getChildren()) {
			configurations.add(next.getName());
			// Each entry point is configuration name plus project name, e.g. Device-Debug/app.
			assertEquals(next.getName() + "/app", next.getEntryPoint().getLocalPath());
		}
		// Same names in the same order as the build configurations.
		assertEquals(names, configurations);

		assertTrue(new BBTNativePropertyTester().test(project, "isExecutableProject", null, "true"));
	}

	@Test
	void aDescriptorConfigurationWithoutABuildConfigurationIsWarnedOf() throws Throwable {
		InPlatform.run(NewProjectDescriptorTest.class, "validate", TestSDKs::setUp);
	}

	static void validate() throws Exception {
		IProject project = create("checked", ProjectTemplateRegistry.TEMPLATE_EMPTY_APPLICATION, Language.C, BuildStyle.MANAGED);
		IBlackBerryTabletSDKDescriptor sdk = IBlackBerryTabletSDKDescriptor.IRegistry.INSTANCE.getSDK(BBTNativeSDK.KIND, project);
		// A descriptor configuration that no build configuration matches; creating it succeeds,
		// and validate reports it.
		IBBTConfiguration nightly = sdk.getBlackBerryTabletXML(project).getConfiguration().createChild("Nightly", "Nightly");

		IStatus status = nightly.validate();
		assertTrue(status.toString().contains("No C/C++ build configuration named 'Nightly'."), status.toString());
	}

	@Test
	void aSharedLibraryGetsNoDescriptorAndIsNoExecutableProject() throws Throwable {
		InPlatform.run(NewProjectDescriptorTest.class, "sharedLibrary", TestSDKs::setUp);
	}

	static void sharedLibrary() throws Exception {
		IProject project = create("lib", ProjectTemplateRegistry.TEMPLATE_EMPTY_SHARED_LIBRARY, Language.C, BuildStyle.MANAGED);

		// A shared library gets no descriptor file.
		assertFalse(project.getFile("bar-descriptor.xml").exists());
		// Created as C, so it has no C++ nature.
		assertFalse(project.hasNature(CCProjectNature.CC_NATURE_ID));
		IConfiguration active = MBSUtil.getActiveConfiguration(project);
		// The active configuration builds a shared library, which the tester does not count as
		// executable.
		assertTrue(ArtifactType.SHLIB.matches(active));
		assertFalse(new BBTNativePropertyTester().test(project, "isExecutableProject", null, "true"));
	}

	@Test
	void aMakefileProjectGetsTheVariantFoldersAndTheirOutputsAsEntryPoints() throws Throwable {
		InPlatform.run(NewProjectDescriptorTest.class, "makefile", TestSDKs::setUp);
	}

	static void makefile() throws Exception {
		IProject project = create("mk", ProjectTemplateRegistry.TEMPLATE_EMPTY_APPLICATION, Language.C, BuildStyle.MAKEFILE);

		// Makefile projects keep sources at the root and build in variant folders, e.g.
		// arm/o.le-v7-g for device debug.
		assertTrue(project.getFile("arm/o.le-v7-g/Makefile").exists());
		assertTrue(project.getFile("main.c").exists());
		IBlackBerryTabletSDKDescriptor sdk = IBlackBerryTabletSDKDescriptor.IRegistry.INSTANCE.getSDK(BBTNativeSDK.KIND, project);
		List<String> entries = new ArrayList<String>();
		for (IBBTConfiguration next : sdk.getBlackBerryTabletXML(project).getConfiguration().getChildren()) {
			entries.add(next.getName() + "=" + next.getEntryPoint().getLocalPath());
		}
		// Three configurations only; each entry point is its variant folder plus the project name,
		// with "-g" marking debug.
		assertEquals(List.of("Device-Debug=arm/o.le-v7-g/mk", "Device-Release=arm/o.le-v7/mk", "Simulator-Debug=x86/o-g/mk"), entries);
		assertTrue(new BBTNativePropertyTester().test(project, "isExecutableProject", null, "true"));
	}

	@Test
	void aMakefileProjectBuildsWithTheSDKsCompiler() throws Throwable {
		InPlatform.run(NewProjectDescriptorTest.class, "makefileBuild", TestSDKs::setUp);
	}

	static void makefileBuild() throws Exception {
		IProject project = create("scr", ProjectTemplateRegistry.TEMPLATE_EMPTY_SCREEN_APP, Language.C, BuildStyle.MAKEFILE);

		// the template's windowing library is in the SDK's target folder, which only its qcc reads
		project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		// The output lands in the device debug variant folder under the project's name.
		assertTrue(project.getFile("arm/o.le-v7-g/scr").getLocation().toFile().isFile());
	}

	@Test
	void compilerFlagsGiveOneDefinePerFlag() throws Throwable {
		InPlatform.run(NewProjectDescriptorTest.class, "defines", TestSDKs::setUp);
	}

	static void defines() throws Exception {
		IProject project = create("defs", ProjectTemplateRegistry.TEMPLATE_EMPTY_APPLICATION, Language.C, BuildStyle.MANAGED);
		IConfiguration config = MBSUtil.getActiveConfiguration(project);
		// A lone "=" and the value after it join the define before: "-DBAZ", "=", "2" gives BAZ=2;
		// flags that are not defines, like -Wall, go to the extra qcc options.
		MBSUtil.setCompilerFlags(config, List.of("-DFOO", "-DBAR=1", "-DBAZ", "=", "2", "-DQUX", "-Wall"));
		ITool compiler = MBSUtil.getTool(config, "com.alrarix.qcc.tool.compiler");
		List<String> defines = MBSUtil.getListOption(config, compiler, "com.alrarix.qcc.option.compiler.defines");
		assertTrue(defines.containsAll(List.of("FOO", "BAR=1", "BAZ=2", "QUX")), defines.toString());
		List<String> extra = MBSUtil.getListOption(config, compiler, "com.alrarix.qcc.option.compiler.qccoptions");
		assertTrue(extra.contains("-Wall"), extra.toString());
	}

	/**
	 * Builds a project from a registered template in one workspace operation; other test classes
	 * use it too.
	 */
	public static IProject create(String name, String template, Language language, BuildStyle style) throws Exception {
		IWorkspace ws = ResourcesPlugin.getWorkspace();
		NewProjectDescriptor desc = new NewProjectDescriptor(ws, new BasicSettings("test"));
		desc.setTemplate(ProjectTemplateRegistry.INSTANCE.getTemplate(template));
		desc.setProjectName(name);
		desc.setLanguage(language);
		desc.setBuildStyle(style);
		ws.run(desc, null);
		return desc.getProject();
	}
}
