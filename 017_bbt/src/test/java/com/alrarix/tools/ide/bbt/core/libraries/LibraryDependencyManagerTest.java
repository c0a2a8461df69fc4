package com.alrarix.tools.ide.bbt.core.libraries;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.bbt.core.packaging.BBTAsset;
import com.alrarix.tools.bbt.core.sdk.IBBTConfiguration;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.ide.bbt.internal.core.TestSDKs;
import com.alrarix.tools.ide.bbt.internal.core.mbs.BuildStyle;
import com.alrarix.tools.ide.bbt.internal.core.mbs.Language;
import com.alrarix.tools.ide.bbt.internal.core.mbs.MBSUtil;
import com.alrarix.tools.ide.bbt.internal.core.mbs.NewProjectDescriptorTest;
import com.alrarix.tools.ide.bbt.internal.core.mbs.ProjectTemplateRegistry;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.Test;
import testing.InPlatform;

/**
 * Adding a library of the SDK to a project, in the platform: its build settings, and its file in
 * the package where the target lacks it.
 */
class LibraryDependencyManagerTest {

	@Test
	void addsAnSDKLibraryToEveryConfigurationAndItsFileToTheDescriptor() throws Throwable {
		InPlatform.run(LibraryDependencyManagerTest.class, "addSDKLibrary", TestSDKs::setUp);
	}

	/**
	 * The SDK's first library is expected to be the one TestSDKs describes, libname "screen".
	 */
	static void addSDKLibrary() throws Exception {
		IProject project = NewProjectDescriptorTest.create("uses-screen", ProjectTemplateRegistry.TEMPLATE_EMPTY_APPLICATION,
				Language.C, BuildStyle.MANAGED);
		LibraryDependencyManager manager = LibraryDependencyManager.getInstance(project);
		LibraryDescriptor screen = manager.getLibraries(IBlackBerryTabletSDKDescriptor.IRegistry.INSTANCE.getSDK(null, project))
				.iterator().next();

		AddLibraryDependencyOperation operation = manager.createAddLibraryDependencyOperation(screen);
		// run starts the operation and join waits for it, so the status and the settings read
		// below are final.
		operation.run(null);
		operation.join(null);

		assertTrue(operation.getStatus().isOK());
		// Every build configuration gets the libname and the include path from the SDK
		// description, not only the active one.
		for (ICConfigurationDescription next : CoreModel.getDefault().getProjectDescription(project, false).getConfigurations()) {
			IConfiguration config = ManagedBuildManager.getConfigurationForDescription(next);
			assertTrue(MBSUtil.getLibraries(config).contains("screen"), next.getName());
			assertTrue(MBSUtil.getIncludePath(config).contains("$(QNX_TARGET)/usr/include/screen"), next.getName());
		}
		// the library file goes into the package of the simulator configurations; the device target has it
		IBlackBerryTabletSDKDescriptor sdk = IBlackBerryTabletSDKDescriptor.IRegistry.INSTANCE.getSDK(null, project);
		for (IBBTConfiguration next : sdk.getBlackBerryTabletXML(project).getConfiguration().getChildren()) {
			boolean packaged = false;
			for (BBTAsset asset : next.getAssets()) {
				// The flag stays true once any asset targets the library file.
				packaged |= "lib/libscreen.so".equals(asset.getTargetPath());
			}
			// Configurations named Simulator... must package the file; every other configuration
			// must not.
			assertEquals(next.getName().startsWith("Simulator"), packaged, next.getName());
		}
	}
}
