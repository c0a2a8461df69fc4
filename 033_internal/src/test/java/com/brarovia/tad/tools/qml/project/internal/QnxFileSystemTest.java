package com.brarovia.tad.tools.qml.project.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarovia.tad.tools.qml.project.TestSDK;

import java.io.File;
import java.net.URI;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.junit.jupiter.api.Test;
import testing.InPlatform;

/** The SDK's file system: qnx:/host and qnx:/target paths on the SDK's folders, read-only. */
public class QnxFileSystemTest {

	@Test
	void sdkPathsAreTheSdkFoldersReadOnly() throws Throwable {
		// Runs sdkPaths() in a started platform after TestSDK.setUp has made the SDK install.
		InPlatform.run(QnxFileSystemTest.class, "sdkPaths", TestSDK::setUp);
	}

	static void sdkPaths() throws Exception {
		IFileStore header = EFS.getStore(new URI("qnx:/target/usr/include/sdk.h"));
		assertEquals(new File(TestSDK.sdk(), "target/usr/include/sdk.h"), header.toLocalFile(EFS.NONE, null));
		assertTrue(header.fetchInfo().getAttribute(EFS.ATTRIBUTE_READ_ONLY));
		// Walking down with getChild reaches the same tool that a full URI would name.
		IFileStore tool = EFS.getStore(new URI("qnx:/host/usr")).getChild("bin").getChild("deploy");
		assertTrue(tool.fetchInfo().exists());
		assertTrue(tool.fetchInfo().getAttribute(EFS.ATTRIBUTE_READ_ONLY));
		// A path must start with host or target; without that prefix nothing exists.
		assertFalse(EFS.getStore(new URI("qnx:/usr/include/sdk.h")).fetchInfo().exists());

		// a folder linked into a project shows the SDK's files read-only
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("sdkLink");
		// The project must be both created and opened before a folder can be linked in it.
		project.create(null);
		project.open(null);
		IFolder folder = project.getFolder("include");
		// Flag 0 requires the link target to exist, which makeSDK ensures.
		folder.createLink(new URI("qnx:/target/usr/include"), 0, null);
		assertTrue(folder.getFile("sdk.h").exists());
		assertTrue(folder.getFile("sdk.h").getResourceAttributes().isReadOnly());
		// Through the link, the read-only flag can be neither cleared nor bypassed by a delete.
		assertThrows(CoreException.class, () -> folder.getFile("sdk.h").setResourceAttributes(new ResourceAttributes()));
		assertThrows(CoreException.class, () -> folder.getFile("sdk.h").delete(true, null));
		// The refused delete must leave the SDK's own file in place.
		assertTrue(new File(TestSDK.sdk(), "target/usr/include/sdk.h").isFile());
	}
}
