package com.alrarix.tools.ide.bbt.internal.ane.packaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.Test;
import testing.InPlatform;

/** What the export needs before it runs, checked in order, and the platforms extension.xml declares. */
class ExportValidationTest {

	@Test
	void eachMissingInputIsReportedInTurn() throws Throwable {
		InPlatform.run(ExportValidationTest.class, "rules");
	}

	static void rules() throws Exception {
		ExportANEDescriptor model = new ExportANEDescriptor();
		// Each assertion meets the first rule still broken, so the inputs are filled in the order
		// validate checks them.
		assertEquals("No project is selected.", model.validate().getMessage());
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("plain");
		project.create(null);
		project.open(null);
		model.setProject(project);
		// With no container path, the output is the project's name with .ane at the project root.
		assertEquals("plain.ane", model.getOutputANEPath().toString());
		assertEquals("The project has no extension.xml file.", model.validate().getMessage());

		IFile xml = project.getFile(ExportANEDescriptor.EXTENSION_XML);
		xml.create(new ByteArrayInputStream("<extension><platforms><platform name=\"Other\"/></platforms></extension>".getBytes()), true, null);
		// The project is set again after each change to extension.xml so the model reads the new
		// contents.
		model.setProject(project);
		assertEquals("The extension.xml file declares no device or simulator platform.", model.validate().getMessage());

		xml.setContents(new ByteArrayInputStream(("<extension><platforms><platform name=\"Any-x86\"><applicationDeployment>"
				+ "<nativeLibrary> libx.so </nativeLibrary></applicationDeployment></platform></platforms></extension>").getBytes()), true, false, null);
		model.setProject(project);
		ExportANEDescriptor.ExtensionDescriptor extension = model.getExtensionDescriptor();
		assertFalse(extension.hasDevicePlatform());
		// A platform named with -x86 counts as the simulator's, while Other counts as neither; the
		// native library's name comes back trimmed.
		assertEquals("Any-x86", extension.getSimulatorPlatform());
		assertEquals("libx.so", extension.getNativeLibrary("Any-x86"));
		assertEquals("Select the build configuration of the device or the simulator.", model.validate().getMessage());

		model.setSimulatorConfiguration("Simulator-Debug");
		File dir = Files.createTempDirectory("sdk").toFile();
		model.setAIRSDK(new File(dir, "missing").getPath());
		assertEquals("Select the folder of the AIR SDK.", model.validate().getMessage());
		model.setAIRSDK(dir.getPath());
		// A folder is refused as the SWC; an existing file passes, even an empty one.
		model.setSWC(dir.getPath());
		assertEquals("Select the library SWC of the extension.", model.validate().getMessage());
		File swc = new File(dir, "x.swc");
		swc.createNewFile();
		model.setSWC(swc.getPath());
		assertTrue(model.validate().isOK());
		assertEquals(IStatus.OK, model.validate().getSeverity());
	}
}
