package com.alrarix.tools.ide.bbt.target.fsys.internal.ui.adapters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alrarix.bbt.deploy.Deploy;
import com.alrarix.tools.ide.fsys.ui.FsysWTargetResource;
import com.alrarix.tools.ide.fsys.ui.IFsysFilteredContentAdapter;
import com.alrarix.tools.ide.fsys.ui.IFsysViewAdapter;
import com.alrarix.tools.ide.utils.target.IQConnDescriptor;
import com.alrarix.tools.ide.utils.target.QConnDescriptor;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.device.Device;
import standin.device.InstallerService;
import standin.device.TargetAgent;
import testing.BundlePlatform;

/**
 * The shortcut folders a device target shows over its file system in a running platform, the adapter
 * found through the filtered content adapters extension point, read through the device stand-in's agent.
 */
class ShortcutFoldersTest {

	/** A fresh device with an app the deploy tool installed, and a folder of no app among the sandboxes. */
	@Test
	void deviceTargetShowsShortcutFolders(@TempDir Path dir) throws Throwable {
		Path device = dir.resolve("device");
		TargetAgent agent = new TargetAgent(0);
		InstallerService installer = new InstallerService(0);
		new Device(device.toFile(), "pw").start(List.of(agent, installer));
		// A sandbox folder of no installed app; the Sandboxes shortcut below lists only the
		// installed app.
		Files.createDirectories(device.resolve("accounts/1000/appdata/app.other"));
		Files.createDirectories(device.resolve("accounts/1000/shared/music"));
		Path bar = dir.resolve("app.bar");
		// A minimal package: only a manifest with name and id, which the Sandboxes shortcut shows
		// as app.dev.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(bar))) {
			zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
			zip.write("Package-Name: app\nPackage-Id: dev\n".getBytes(StandardCharsets.UTF_8));
		}
		try {
			// The app is installed through the installer service before the platform starts, so
			// the agent already sees it.
			new Deploy().run("-installApp", "-device", "127.0.0.1:" + installer.getPort(), "-password", "pw", "-package", bar.toString());
			// The manifest and plugin.xml are read from the working directory, so the test must
			// run from the module's root.
			BundlePlatform.start(dir, ShortcutFoldersTest.class, Files.readString(Path.of("META-INF/MANIFEST.MF")),
					Files.readString(Path.of("plugin.xml")));
			// Only the agent's port crosses into the platform; the steps build their own target
			// from it.
			BundlePlatform.run(Steps.class, "shortcutFolders", agent.getPort());
		} finally {
			// The platform is stopped before the agent is closed.
			BundlePlatform.stop();
			agent.close();
		}
	}

	/** Runs inside the platform. */
	static final class Steps {

		static void shortcutFolders(int port) {
			FsysWTargetResource target = target(true, port);
			Object[] shortcuts = target.getAdapter(IFsysFilteredContentAdapter.class).getChildren(target);
			// The index lookups below depend on this order: Sandboxes, Shared, Developer, System.
			assertEquals(List.of("Sandboxes", "Shared", "Developer", "System"), labels(shortcuts));
			assertEquals(List.of("app.dev"), labels(((IFsysViewAdapter) shortcuts[0]).getChildren(shortcuts[0])));
			assertEquals(List.of("music"), labels(((IFsysViewAdapter) shortcuts[1]).getChildren(shortcuts[1])));
			assertEquals("/accounts/1000/shared", ((ShortcutFolderNode) shortcuts[1]).getFullPath().toString());
			// System shows the device's root, which holds the accounts folder created above.
			assertEquals(true, labels(((IFsysViewAdapter) shortcuts[3]).getChildren(shortcuts[3])).contains("accounts"));

			// Without the device target nature there is no filtered content adapter at all.
			assertNull(target(false, port).getAdapter(IFsysFilteredContentAdapter.class));
		}

		private static List<String> labels(Object[] nodes) {
			List<String> labels = new ArrayList<>();
			for (Object node : nodes) {
				labels.add(((IFsysViewAdapter) node).getLabel(node));
			}
			return labels;
		}

		/** A target project, with or without the device target nature, whose agent listens on the port. */
		private static FsysWTargetResource target(boolean device, int port) {
			// The proxy answers only getName and hasNature. hasNature is true only for the device
			// target nature, and only when device is true.
			IProject project = (IProject) Proxy.newProxyInstance(IProject.class.getClassLoader(), new Class<?>[] { IProject.class },
					(proxy, method, args) -> method.getName().equals("getName") ? "device"
							: method.getName().equals("hasNature") ? device && "com.alrarix.tools.ide.bbt.target.core.nature".equals(args[0])
							: null);
			return new FsysWTargetResource(project) {
				@Override
				protected IQConnDescriptor getQConnDescriptor() {
					return new QConnDescriptor("device", "127.0.0.1", port, false);
				}
			};
		}
	}
}
