package com.brarovia.tad.tools.qml.project.internal.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.bbt.core.BBTProjectNature;
import com.alrarix.tools.bbt.core.sdk.IBBTConfiguration;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.ide.bbt.core.BBTNativeSDK;
import com.alrarix.tools.utils.BasicSettings;
import com.brarovia.tad.tools.qml.project.TestSDK;
import com.brarovia.tad.tools.qml.project.internal.IProjectTemplate;
import com.brarovia.tad.tools.qml.project.internal.TemplateProviderTest;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.CCProjectNature;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.jupiter.api.Test;
import testing.InPlatform;

/** A new project from a template, in the platform, as the wizards and the generator create it. */
public class NewProjectDescriptorTest {

	@Test
	void aProjectGetsItsNaturesConfigurationsFilesAndDescriptor() throws Throwable {
		// Runs create() in a started platform. setUp also registers TestEnhancer.
		InPlatform.run(NewProjectDescriptorTest.class, "create", TestSDK::setUp);
	}

	static void create() throws Exception {
		NewProjectDescriptor descriptor = new NewProjectDescriptor(ResourcesPlugin.getWorkspace(), new BasicSettings("test"));
		descriptor.setName("list-app");
		// The shared listApp template from the plug-in's catalogue.
		descriptor.setTemplate((IProjectTemplate) TemplateProviderTest.find("listApp"));
		IProject project = descriptor.createProject(null);

		// Set by TestEnhancer while the project is created.
		assertEquals("enhanced", project.getDescription().getComment());
		assertTrue(project.hasNature(CCProjectNature.CC_NATURE_ID));
		assertTrue(project.hasNature("com.brarovia.tad.tools.qml.core.qmlNature"));
		assertTrue(project.hasNature(BBTProjectNature.NATURE_ID));
		List<String> names = new ArrayList<String>();
		for (ICConfigurationDescription next : CoreModel.getDefault().getProjectDescription(project, false).getConfigurations()) {
			names.add(next.getName());
		}
		// Compared as a list, so the configurations must come in this order.
		assertEquals(List.of("Device-Debug", "Device-Release", "Device-Profile", "Simulator-Debug"), names);

		// the shared template's own QML file, its parent's sources and makefile, the names filled in
		assertEquals(project.getFile("assets/main.qml"), descriptor.getFileToOpen());
		assertTrue(read(project, "assets/main.qml").contains("ListView"));
		assertTrue(read(project, "src/main.cpp").contains("The list-app application"));
		// The build output uses the identifier form list_app, since the hyphen in list-app is not
		// kept.
		assertTrue(read(project, "Makefile").contains("-o arm/o.le-v7-g/list_app "));
		assertTrue(project.getFile("icon.png").exists());

		// each configuration of the descriptor runs its own build output, named as an identifier
		IBlackBerryTabletSDKDescriptor sdk = IBlackBerryTabletSDKDescriptor.IRegistry.INSTANCE.getSDK(BBTNativeSDK.KIND, project);
		List<String> entries = new ArrayList<String>();
		for (IBBTConfiguration next : sdk.getBlackBerryTabletXML(project).getConfiguration().getChildren()) {
			// Each entry point is a path relative to the project, one per configuration.
			entries.add(next.getName() + "=" + next.getEntryPoint().getLocalPath());
		}
		// Folders pair architecture with variant: -g marks the debug outputs, arm-p the profile
		// build, plain o.le-v7 the release.
		assertEquals(List.of("Device-Debug=arm/o.le-v7-g/list_app", "Device-Release=arm/o.le-v7/list_app",
				"Device-Profile=arm-p/o.le-v7-g/list_app", "Simulator-Debug=x86/o-g/list_app"), entries);
	}

	private static String read(IProject project, String path) throws Exception {
		// Decodes with the platform's default charset.
		return new String(project.getFile(path).getContents().readAllBytes());
	}
}
