package com.alrarix.tools.ide.bbt.internal.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alrarix.tools.bbt.core.device.IDeviceDescriptor;
import com.alrarix.tools.bbt.core.device.IDeviceDescriptorProvider;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.internal.core.sdk.SDKRegistry;
import com.alrarix.tools.ide.bbt.core.BBTNativeSDK;
import com.alrarix.tools.ide.bbt.core.libraries.ILibraryDescriptorProvider;
import com.alrarix.tools.ide.bbt.core.libraries.LibraryDescriptor;
import com.alrarix.tools.ide.core.IInstallDataLocator;
import com.alrarix.tools.ide.core.ISDKDescriptor;
import com.alrarix.tools.utils.Adaptables;
import com.alrarix.tools.utils.ExtendedVersion;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import testing.InPlatform;

/**
 * The SDK installs of the QNX configuration (see {@link TestSDKs}) as the registered providers
 * and locator find them.
 */
class SDKDiscoveryTest {

	@Test
	void findsTheInstalledSDKsAndKeepsTheValidOnes() throws Throwable {
		InPlatform.run(SDKDiscoveryTest.class, "discover", TestSDKs::setUp);
	}

	static void discover() throws Exception {
		// A set of "name version" strings, so the order in which installs are found does not
		// matter.
		Set<String> all = new HashSet<String>();
		for (ISDKDescriptor next : ISDKDescriptor.IRegistry.INSTANCE.getSDKs()) {
			all.add(next.getName() + " " + next.getVersion());
		}
		// the version is the more precise of the install's and the one in the name
		assertEquals(Set.of("NDK 2.1.0 2.1.0.1671", "Broken 2.0.1 2.0.1"), all);

		// Broken's host folder has no tools, which leaves NDK as the only valid install.
		List<IBlackBerryTabletSDKDescriptor> valid = SDKRegistry.INSTANCE.getValidSDKs(BBTNativeSDK.KIND);
		assertEquals(1, valid.size());
		IBlackBerryTabletSDKDescriptor sdk = valid.get(0);
		assertEquals("NDK 2.1.0", sdk.getName());
		// Install base plus host folder "host" plus usr/bin.
		assertEquals(TestSDKs.sdk().getPath() + "/host/usr/bin", sdk.getToolsPath().toString());
		// the workspace's SDK is the first install, and its description (from 2.0 on) gives devices and libraries
		assertEquals(sdk, IBlackBerryTabletSDKDescriptor.IRegistry.INSTANCE.getSDK(BBTNativeSDK.KIND, null));
		IDeviceDescriptor device = ((IDeviceDescriptorProvider) sdk).getDevices().iterator().next();
		assertEquals("Phone " + IDeviceDescriptor.DeviceKind.PHONE + " " + IDeviceDescriptor.Orientation.PORTRAIT,
				device.getName() + " " + device.getKind() + " " + device.getOrientation());
		// The library reports its libnames as a list, hence "[screen]".
		LibraryDescriptor library = Adaptables.adapt(sdk, ILibraryDescriptorProvider.class).getLibraries().iterator().next();
		assertEquals("Screen [screen] User interface", library.getName() + " " + library.getLibnames() + " "
				+ library.getCategory().getName());
		// The search paths from library-search-paths, in the order written.
		assertEquals(List.of("lib", "usr/lib"), ISDKDescriptor.IRegistry.INSTANCE.getSDK(null).getTargetLibPaths(null));
	}

	@Test
	void locatesTheInstallOfADeviceVersionByAllSegmentsOrABuildTwoAhead() throws Throwable {
		InPlatform.run(SDKDiscoveryTest.class, "locate", TestSDKs::setUp);
	}

	static void locate() {
		IInstallDataLocator locator = IInstallDataLocator.IRegistry.INSTANCE;
		// All segments agree, so NDK is found.
		assertEquals("NDK 2.1.0", locator.locateInstallData(ExtendedVersion.parseString("2.1.0.1671")).getName());
		// Build 1673 is two ahead of the install's 1671 and still finds NDK; 1672, one ahead,
		// finds nothing.
		assertEquals("NDK 2.1.0", locator.locateInstallData(ExtendedVersion.parseString("2.1.0.1673")).getName());
		assertNull(locator.locateInstallData(ExtendedVersion.parseString("2.1.0.1672")));
		// A different minor version never matches, whatever the build.
		assertNull(locator.locateInstallData(ExtendedVersion.parseString("2.1.1.1671")));
		assertEquals("Broken 2.0.1", locator.locateInstallData(ExtendedVersion.parseString("2.0.0.0")).getName());
	}
}
