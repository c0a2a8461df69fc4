package com.alrarix.tools.ide.fsys.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.ide.utils.target.IQConnDescriptor;
import com.alrarix.tools.ide.utils.target.QConnDescriptor;
import com.alrarix.tools.ide.utils.target.TargetServiceFile;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.device.Device;
import standin.device.TargetAgent;

/** The target file-system nodes against the device stand-in's target agent. */
class FsysResourceTest {

	@TempDir
	Path dir;

	@Test
	void findsListsAndReadsTheTargetsFiles() throws Exception {
		Files.createDirectories(dir.resolve("accounts/1000/shared"));
		Files.writeString(dir.resolve("accounts/1000/notes.txt"), "hello");
		TargetAgent agent = new TargetAgent(0);
		new Device(dir.toFile(), "pw").start(List.of(agent));
		try {
			FsysFolderResource root = new FsysFolderResource("device", null) {
				@Override
				protected IQConnDescriptor getQConnDescriptor() {
					return new QConnDescriptor("device", "127.0.0.1", agent.getPort(), false);
				}
			};
			FsysFolderResource account = (FsysFolderResource) root.findDescendant("/accounts/1000");
			assertEquals("/accounts/1000", account.getFullPath().toString());
			assertNull(root.findDescendant("/accounts/1000/none"));
			assertNull(root.findDescendant("/accounts/1000/notes.txt/more"));

			IFsysResource[] content = account.getContent();
			assertEquals(3, content.length); // appdata, notes.txt, shared
			assertTrue(content[2] instanceof FsysFolderResource);
			FsysFileResource notes = (FsysFileResource) content[1];
			assertEquals("/accounts/1000/notes.txt", notes.getFullPath().toString());

			FsysFileResource open = (FsysFileResource) notes.clone();
			open.open(1);
			byte[] b = new byte[16];
			int n = TargetServiceFile.read(open.getFD(), b, 0, b.length, false);
			open.close();
			assertEquals("hello", new String(b, 0, n, StandardCharsets.UTF_8));
			assertFalse(open.isOpen());
			assertFalse(notes.isOpen(), "a clone is opened alone");
		} finally {
			agent.close();
		}
	}

	@Test
	void filesNamedByTargetAndPathAreEqualOnlyOnTheSameTarget() {
		assertEquals(new FsysFileResourceLight("device", "/tmp/log"), new FsysFileResourceLight("device", "/tmp/log"));
		assertNotEquals(new FsysFileResourceLight("device", "/tmp/log"), new FsysFileResourceLight("simulator", "/tmp/log"));
	}
}
