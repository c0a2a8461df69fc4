package com.alrarix.tools.ide.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QnxConfigTest {

	@TempDir
	Path dir;

	private File write(String name, String text) throws Exception {
		Path file = dir.resolve("qconfig").resolve(name);
		Files.createDirectories(file.getParent());
		return Files.writeString(file, text).toFile();
	}

	@Test
	void readsTheInstallsOfTheConfiguration() throws Exception {
		// b.xml is written before a.xml, so the result order shows the file-name sort.
		write("b.xml", "<installation><name>SDK 2</name><version>10.2.0</version><base>/opt/sdk2</base>"
				+ "<host>host</host><target>/opt/t2</target></installation>");
		write("a.xml", "<installation><name>SDK 1</name><host>/opt/h1</host><target>/opt/t1</target></installation>");
		// c, d, e and f are each excluded for a different reason: wrong root, no folders, not XML,
		// wrong suffix.
		write("c.xml", "<other/>");
		write("d.xml", "<installation><name>no folders</name></installation>");
		write("e.xml", "not xml");
		write("f.txt", "<installation><host>/h</host><target>/t</target></installation>");

		List<QnxConfig.InstallData> installs = new QnxConfig(dir.toFile()).getInstalls();

		assertEquals(2, installs.size());
		assertEquals("SDK 1", installs.get(0).getName());
		assertNull(installs.get(0).getVersion());
		QnxConfig.InstallData second = installs.get(1);
		// The relative host joins the base. File builds the expected path so the separator matches
		// the platform.
		assertEquals(new File("/opt/sdk2", "host").getPath(), second.getHostDir());
		assertEquals("/opt/t2", second.getTargetDir());
		assertEquals("10.2.0", second.getVersion());
		// parseFile alone gives an equal instance, checking equals over all five fields.
		assertEquals(second, QnxConfig.parseFile(dir.resolve("qconfig/b.xml").toFile()));
		assertNull(QnxConfig.parseFile(dir.resolve("qconfig/c.xml").toFile()));
		// A null configuration location gives an empty list.
		assertEquals(0, new QnxConfig(null).getInstalls().size());
	}
}
