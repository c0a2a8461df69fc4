package com.alrarix.tools.ide.bbt.target.fsys.internal.ui.adapters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alrarix.tools.ide.fsys.ui.FsysWTargetResource;
import com.alrarix.tools.ide.fsys.ui.IFsysFilteredContentAdapter;
import com.alrarix.tools.ide.fsys.ui.IFsysViewAdapter;
import com.alrarix.tools.ide.utils.target.IQConnDescriptor;
import com.alrarix.tools.ide.utils.target.QConnDescriptor;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.device.Device;
import standin.device.TargetAgent;

/** The shortcut folders a device target shows over its file system, read through the device stand-in's agent. */
class ShortcutFoldersTest {

	@Test
	void deviceTargetShowsShortcutFolders(@TempDir Path dir) throws Exception {
		Files.createDirectories(dir.resolve("accounts/1000/appdata/app.dev"));
		Files.createDirectories(dir.resolve("accounts/1000/appdata/app.other"));
		Files.setAttribute(dir.resolve("accounts/1000/appdata/app.dev"), "unix:gid", 950);
		Files.createDirectories(dir.resolve("accounts/1000/shared/music"));
		Files.createDirectories(dir.resolve("accounts/devuser"));
		TargetAgent agent = new TargetAgent(0);
		new Device(dir.toFile(), "pw").start(List.of(agent));
		try {
			FsysWTargetResource target = target(true, agent);
			IFsysFilteredContentAdapter adapter = new BBTTargetFilteredContentAdapterProvider().getAdapter(target);
			Object[] shortcuts = adapter.getChildren(target);
			assertEquals(List.of("Sandboxes", "Shared", "Developer", "System"), labels(shortcuts));
			assertEquals(List.of("app.dev"), labels(((IFsysViewAdapter) shortcuts[0]).getChildren(shortcuts[0])));
			assertEquals(List.of("music"), labels(((IFsysViewAdapter) shortcuts[1]).getChildren(shortcuts[1])));
			assertEquals("/accounts/1000/shared", ((ShortcutFolderNode) shortcuts[1]).getFullPath().toString());
			assertEquals(true, labels(((IFsysViewAdapter) shortcuts[3]).getChildren(shortcuts[3])).contains("accounts"));

			assertNull(new BBTTargetFilteredContentAdapterProvider().getAdapter(target(false, agent)));
		} finally {
			agent.close();
		}
	}

	private static List<String> labels(Object[] nodes) {
		List<String> labels = new ArrayList<>();
		for (Object node : nodes) {
			labels.add(((IFsysViewAdapter) node).getLabel(node));
		}
		return labels;
	}

	/** A target project, with or without the device target nature, whose agent is the stand-in's. */
	private static FsysWTargetResource target(boolean device, TargetAgent agent) {
		IProject project = (IProject) Proxy.newProxyInstance(IProject.class.getClassLoader(), new Class<?>[] { IProject.class },
				(proxy, method, args) -> method.getName().equals("getName") ? "device"
						: method.getName().equals("hasNature") ? device && "com.alrarix.tools.ide.bbt.target.core.nature".equals(args[0])
						: null);
		return new FsysWTargetResource(project) {
			@Override
			protected IQConnDescriptor getQConnDescriptor() {
				return new QConnDescriptor("device", "127.0.0.1", agent.getPort(), false);
			}
		};
	}
}
