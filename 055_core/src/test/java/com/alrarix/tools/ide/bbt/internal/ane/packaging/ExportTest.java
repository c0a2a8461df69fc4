package com.alrarix.tools.ide.bbt.internal.ane.packaging;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.ide.bbt.internal.ane.ANEProjectNature;
import com.alrarix.tools.ide.bbt.internal.core.mbs.Language;
import com.alrarix.tools.ide.bbt.internal.core.mbs.NewProjectDescriptor;
import com.alrarix.tools.ide.bbt.internal.core.mbs.ProjectTemplateRegistry;
import com.alrarix.tools.utils.BasicSettings;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.junit.jupiter.api.Test;
import testing.InPlatform;

/** The export of a native-extension project made from its template, in the platform. */
class ExportTest {

	@Test
	void theExportBuildsMissingLibrariesAndWritesTheExtensionFile() throws Throwable {
		InPlatform.run(ExportTest.class, "export");
	}

	static void export() throws Exception {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceDescription description = workspace.getDescription();
		// Auto-building is off so the workspace builds nothing on its own; the libraries come from
		// the export's own builds.
		description.setAutoBuilding(false);
		workspace.setDescription(description);
		NewProjectDescriptor project = new NewProjectDescriptor(workspace, new BasicSettings("test"));
		project.setTemplate(ProjectTemplateRegistry.INSTANCE.getTemplate("com.alrarix.tools.ide.bbt.ane.empty"));
		project.setProjectName("ext");
		project.setLanguage(Language.C);
		workspace.run(project, null);
		IProject ext = project.getProject();
		assertTrue(ANEProjectNature.hasNature(ext));

		// The AIR SDK only has to be an existing folder and the SWC a zip holding library.swf; the
		// export copies its entries without reading them.
		File dir = Files.createTempDirectory("export").toFile();
		File swc = new File(dir, "ext.swc");
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(swc.toPath()))) {
			out.putNextEntry(new ZipEntry("catalog.xml"));
			out.write("<swc/>".getBytes());
			out.putNextEntry(new ZipEntry("library.swf"));
			out.write("FWS".getBytes());
		}
		ExportANEDescriptor model = new ExportANEDescriptor();
		model.setProject(ext);
		model.setContainerPath("out");
		model.setDeviceConfiguration("Device-Debug");
		model.setSimulatorConfiguration("Simulator-Debug");
		model.setAIRSDK(dir.getPath());
		model.setSWC(swc.getPath());
		// The template's extension.xml declares Device-ARM and Device-x86, which take the device
		// and the simulator configuration.
		ExportANEOperation operation = new ExportANEOperation(model);
		operation.execute(null);

		// The file takes the project's name, ext.ane, inside the container path out.
		assertEquals(ext.getFile("out/ext.ane"), operation.getANEFile());
		try (ZipFile ane = new ZipFile(operation.getANEFile().getLocation().toFile())) {
			List<String> names = new ArrayList<String>();
			ane.stream().forEach(entry -> names.add(entry.getName()));
			// Entry order matters: mimetype first, then the SWC's root files, the descriptor, and
			// the platform folders in device, simulator order.
			assertEquals(List.of("mimetype", "catalog.xml", "library.swf", "META-INF/ANE/extension.xml",
					"META-INF/ANE/Device-ARM/library.swf", "META-INF/ANE/Device-ARM/libNativeExtension.so",
					"META-INF/ANE/Device-x86/library.swf", "META-INF/ANE/Device-x86/libNativeExtension.so"), names);
			ZipEntry mimeType = ane.getEntry("mimetype");
			assertEquals(ZipEntry.STORED, mimeType.getMethod());
			assertEquals(ExportANEOperation.MIME_TYPE, new String(ane.getInputStream(mimeType).readAllBytes()));
			// each platform gets the library its configuration built
			assertArrayEquals(Files.readAllBytes(ext.getFile("Simulator-Debug/libext.so").getLocation().toFile().toPath()),
					ane.getInputStream(ane.getEntry("META-INF/ANE/Device-x86/libNativeExtension.so")).readAllBytes());
		}
		// an export that fails on a SWC with no library.swf leaves the earlier extension file as it was
		byte[] written = Files.readAllBytes(operation.getANEFile().getLocation().toFile().toPath());
		// The SWC now holds only catalog.xml, so the second export fails in write before it opens
		// the extension file.
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(swc.toPath()))) {
			out.putNextEntry(new ZipEntry("catalog.xml"));
		}
		assertThrows(CoreException.class, () -> new ExportANEOperation(model).execute(null));
		assertArrayEquals(written, Files.readAllBytes(operation.getANEFile().getLocation().toFile().toPath()));
	}
}
