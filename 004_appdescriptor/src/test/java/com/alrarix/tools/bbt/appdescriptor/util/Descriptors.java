package com.alrarix.tools.bbt.appdescriptor.util;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptorResource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.emf.common.util.URI;

/**
 * Test data: a descriptor with an application id, name, version, an icon, the entry point asset
 * and an asset folder packaged through include patterns; and loading through the stand-alone
 * setup.
 */
final class Descriptors {
	/**
	 * The tests edit this text by exact substrings ("com.example.demo", "1.0.0", "
	 * entry=\"true\"", "<action", the image element), so changing them silently breaks those
	 * edits.
	 */
	static final String DEMO = String.join("\n",
			"<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"no\"?>",
			"<qnx xmlns=\"http://www.alrarix.com/schemas/application/1.0\">",
			"    <id>com.example.demo</id>",
			"    <name>Demo App<text xml:lang=\"fr\">Appli Demo</text></name>",
			"    <versionNumber>1.0.0</versionNumber>",
			"    <icon>",
			"        <image>assets/icon.png</image>",
			"    </icon>",
			"    <asset path=\"app\" entry=\"true\" type=\"Qnx/Elf\">app</asset>",
			"    <asset path=\"assets\" dest=\"assets\">",
			"        <includes name=\"**/*.qml\"/>",
			"        <includes name=\"*.png\"/>",
			"    </asset>",
			"    <action system=\"true\">run_native</action>",
			"    <arg>-verbose</arg>",
			"</qnx>",
			"");

	private Descriptors() {
	}

	/**
	 * Writes the descriptor text, the entry point binary and the assets folder into a folder and
	 * loads the descriptor.
	 */
	static AppDescriptorResource load(Path dir, String text) throws IOException {
		Files.createDirectories(dir.resolve("assets/qml"));
		// The bytes begin with the ELF magic so the entry asset looks like a binary.
		Files.write(dir.resolve("app"), new byte[] { 0x7f, 'E', 'L', 'F' });
		// The icon is empty; tests that need a readable image write their own.
		Files.write(dir.resolve("assets/icon.png"), new byte[0]);
		Files.write(dir.resolve("assets/qml/main.qml"), new byte[0]);
		Path file = dir.resolve("bar-descriptor.xml");
		Files.write(file, text.getBytes(StandardCharsets.UTF_8));
		AppDescriptorResource result = (AppDescriptorResource) StandAloneSetup.createResourceSet()
				.createResource(URI.createFileURI(file.toString()), "com.alrarix.tools.bbt.core.bbtxml");
		result.load(null);
		return result;
	}
}
