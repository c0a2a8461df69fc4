package com.alrarix.tools.ide.bbt.core.packaging;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.bbt.core.BlackBerryTabletCorePlugin;
import com.alrarix.tools.bbt.core.signing.BarSignerTool;
import com.alrarix.tools.ide.bbt.internal.core.TestSDKs;
import com.alrarix.tools.ide.bbt.internal.core.mbs.BuildStyle;
import com.alrarix.tools.ide.bbt.internal.core.mbs.Language;
import com.alrarix.tools.ide.bbt.internal.core.mbs.NewProjectDescriptorTest;
import com.alrarix.tools.ide.bbt.internal.core.mbs.ProjectTemplateRegistry;

import java.io.File;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.junit.jupiter.api.Test;
import testing.InPlatform;

/**
 * Exporting the release package of a project with the SDK's packager and signer, in the platform.
 */
class ExportReleaseBuildOperationTest {

	@Test
	void packagesTheReleaseBinaryAndDropsThePackageWhenSigningFails() throws Throwable {
		InPlatform.run(ExportReleaseBuildOperationTest.class, "export", TestSDKs::setUp);
	}

	static void export() throws Exception {
		IProject project = NewProjectDescriptorTest.create("rel", ProjectTemplateRegistry.TEMPLATE_EMPTY_APPLICATION,
				Language.C, BuildStyle.MANAGED);
		// The folder has to exist before the binary can be created in it.
		project.getFolder("Device-Release").create(true, true, null);
		project.getFile("Device-Release/rel").create(new byte[] {0x7f, 'E', 'L', 'F', 1, 1, 1, 0}, IResource.FORCE, null);
		ExportReleaseBuildDescriptor model = new ExportReleaseBuildDescriptor();
		model.setProject(project);
		// the package contents follow the chosen release configuration
		model.setBBTReleaseConfig(model.getBBTReleaseConfig());
		// No build runs, so the file written above is what gets packaged.
		model.setAutoBuild(false);
		// Unsigned first, so packaging is checked on its own.
		model.setSigningEnabled(false);

		new ExportReleaseBuildOperation(model).execute(null);

		// The package is written into the release configuration's output folder.
		File bar = project.getFile("Device-Release/rel-1_0_0_1.bar").getLocation().toFile();
		try (ZipFile zip = new ZipFile(bar)) {
			assertNotNull(zip.getEntry("native/rel"));
			assertNotNull(zip.getEntry("META-INF/MANIFEST.MF"));
		}

		// no password is kept for the developer's keystore, so signing fails and leaves no package behind
		BlackBerryTabletCorePlugin.getDefault().getPreferenceStore().put(BarSignerTool.CERTIFICATE_PATH_PREFERENCE,
				new File(project.getLocation().toFile(), "dev.p12").getPath());
		model.setSigningEnabled(true);
		// The unsigned package is removed first, so its absence afterwards shows the failed
		// signing left nothing behind.
		assertTrue(bar.delete());
		assertThrows(CoreException.class, () -> new ExportReleaseBuildOperation(model).execute(null));
		assertFalse(bar.exists());
	}

	@Test
	void theReleaseContentsAreKnownOnceTheProjectIsSet() throws Throwable {
		InPlatform.run(ExportReleaseBuildOperationTest.class, "contents", TestSDKs::setUp);
	}

	static void contents() throws Exception {
		IProject project = NewProjectDescriptorTest.create("contents", ProjectTemplateRegistry.TEMPLATE_EMPTY_APPLICATION,
				Language.C, BuildStyle.MANAGED);
		ExportReleaseBuildDescriptor model = new ExportReleaseBuildDescriptor();
		model.setProject(project);
		// Setting the project alone fills the contents; no release configuration is chosen here.
		assertFalse(model.getPackageContents().isEmpty());
	}
}
