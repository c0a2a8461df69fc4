package com.alrarix.tools.ide.fsys.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alrarix.tools.ide.utils.target.IQConnDescriptor;
import com.alrarix.tools.ide.utils.target.QConnDescriptor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Adapters;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.device.Device;
import standin.device.TargetAgent;

/** The Target File System view's rows, read through the device stand-in's target agent. */
class TargetFileSystemViewTest {

	/**
	 * A folder's children from the view's content provider, labelled as its WorkbenchLabelProvider
	 * labels them (their IWorkbenchAdapter's label, a blank without one); the provider itself needs
	 * a running workbench.
	 */
	@Test
	void showsFilesAndFoldersByName(@TempDir Path dir) throws Exception {
		Files.createDirectories(dir.resolve("accounts/1000/shared/music"));
		Files.writeString(dir.resolve("accounts/1000/shared/notes.txt"), "hello");
		TargetAgent agent = new TargetAgent(0);
		new Device(dir.toFile(), "pw").start(List.of(agent));
		try {
			// The root gives the local agent's descriptor itself, so no target registry is needed.
			FsysWFolderResource root = new FsysWFolderResource("device", null) {
				@Override
				protected IQConnDescriptor getQConnDescriptor() {
					return new QConnDescriptor("device", "127.0.0.1", agent.getPort(), false);
				}
			};
			List<String> labels = new ArrayList<>();
			// A plain folder, not a target, so the content provider lists it through its view
			// adapter without a connection check; the expected order is the agent's listing order.
			for (Object row : new TargetFileSystemView.Content().getChildren(root.findDescendant("/accounts/1000/shared"))) {
				IWorkbenchAdapter adapter = Adapters.adapt(row, IWorkbenchAdapter.class);
				labels.add(adapter == null ? "" : adapter.getLabel(row));
			}
			assertEquals(List.of("music", "notes.txt"), labels);
		} finally {
			agent.close();
		}
	}
}
