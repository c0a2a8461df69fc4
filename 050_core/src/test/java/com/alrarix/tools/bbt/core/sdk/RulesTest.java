package com.alrarix.tools.bbt.core.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alrarix.tools.bbt.core.deployment.DeviceInfo;
import com.alrarix.tools.bbt.core.packaging.BBTAsset;
import com.alrarix.tools.bbt.core.packaging.BBTAsset.BBTAssetType;
import com.alrarix.tools.bbt.core.permissions.IPermission;
import com.alrarix.tools.bbt.core.permissions.IPermissionSet;
import com.alrarix.tools.bbt.core.targets.TargetUtil;
import com.alrarix.tools.bbt.internal.core.permissions.BasicPermission;
import com.alrarix.tools.bbt.internal.core.permissions.BasicPermissionSet;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The permission, asset and debug token rules the jobs rest on. */
class RulesTest {
	@TempDir
	File dir;

	/**
	 * The permission names and describes itself by its id, so no SDK text is needed.
	 */
	static IPermission permission(String id) {
		return new BasicPermission(IPermission.Kind.USER, null, id) {
			public String getName() {
				return id;
			}

			public String getDescription() {
				return id;
			}
		};
	}

	@Test
	void includingAPermissionTellsTheListenersInTheSetsOrder() {
		IPermission camera = permission("use_camera");
		IPermission internet = permission("access_internet");
		IPermissionSet set = new BasicPermissionSet(null, List.of(camera, internet));
		List<PropertyChangeEvent> events = new ArrayList<PropertyChangeEvent>();
		set.addPropertyChangeListener(IPermissionSet.PROPERTY_INCLUDED_PERMISSIONS, events::add);

		// Only a change fires. Including camera a second time, or a permission the set does not
		// hold, fires nothing, so there are exactly 2 events.
		set.include(internet);
		set.include(camera);
		set.include(camera);
		set.include(permission("unknown"));
		assertEquals(2, events.size());
		assertEquals(Set.of(internet), events.get(1).getOldValue());
		// Camera comes before internet although internet was included first, because the included
		// set keeps the set's own order.
		assertEquals(List.of(camera, internet), new ArrayList<Object>((Set<?>) events.get(1).getNewValue()));
		assertEquals(internet, set.getPermission("access_internet"));
		assertNull(set.getPermission("unknown"));

		// A fork's changes do not reach the listeners of the set it came from; the count stays at
		// 2.
		IPermissionSet fork = set.fork();
		IPermission other = permission("record_audio");
		fork.include(other);
		fork.include(camera);
		assertEquals(2, events.size());
	}

	@Test
	void assetsAreEqualByPathsAndTypeAndResolveAgainstTheProject() {
		BBTAsset entry = new BBTAsset("bin/app", "app", BBTAssetType.ENTRY_POINT);
		assertEquals(entry, new BBTAsset("bin/app", "app", BBTAssetType.ENTRY_POINT));
		assertNotEquals(entry, new BBTAsset("bin/app", "app", BBTAssetType.EXECUTABLE));
		assertEquals("app", new BBTAsset("bin/app", "lib/app", BBTAssetType.SHARED_LIBRARY).getName());
		assertEquals("app", new BBTAsset("bin/app", null, BBTAssetType.OTHER).getName());

		// The project folder is the descriptor's parent, so relative asset paths resolve under
		// dir.
		IBBTConfiguration config = TestSDK.configuration(TestSDK.file(new File(dir, "bar-descriptor.xml")), "Device-Debug", null);
		assertEquals(new Path(dir.getPath()).append("bin/app"), entry.getLocalOSPath(config));
		// An absolute path is kept as it is; with no configuration, a relative path stays
		// relative.
		assertEquals(new Path("/opt/app"), new BBTAsset("/opt/app", "app", BBTAssetType.OTHER).getLocalOSPath(config));
		assertEquals(new Path("bin/app"), entry.getLocalOSPath(null));
	}

	@Test
	void theDebugTokenIsUsedOnlyForTheDevicesItNames() throws Exception {
		String home = System.getProperty("user.home");
		// The debug token is found through user.home, so user.home points at the temporary folder
		// until finally restores it.
		System.setProperty("user.home", dir.getPath());
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "debugToken.bar")))) {
			zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
			zip.write("Package-Type: debug-token\nDebug-Token-Device-Id: 5678,1234\n".getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
			// The archive must be complete on disk before discovery reads it.
			zip.close();
			// Pin 0x4D2 is 1234, one of the ids the token lists, so the token is returned.
			assertEquals(new File(dir, "debugToken.bar"), TargetUtil.discoverTargetDebugToken(null, new DeviceInfo(Map.of("devicepin", "0x4D2")), null));
			// Pin 0x4D3 is 1235, which the token does not list, so no token is returned.
			assertNull(TargetUtil.discoverTargetDebugToken(ToolsTest.target("d", "p"), new DeviceInfo(Map.of("devicepin", "0x4D3")), null));
			// With no device info there is nothing to match against.
			assertNull(TargetUtil.discoverTargetDebugToken(null, null, null));
		} finally {
			System.setProperty("user.home", home);
		}
	}
}
