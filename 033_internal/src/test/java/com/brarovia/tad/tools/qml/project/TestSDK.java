package com.brarovia.tad.tools.qml.project;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The SDK install of the tests' platform (testing.InPlatform starts it after {@link #setUp}): the
 * folder QNX_CONFIGURATION (set by the pom) gets an SDK install whose host folder has the SDK's
 * tools (empty files) and whose target folder has one header; the plug-in gets a test project enhancer.
 */
public final class TestSDK {

	/**
	 * Only static helpers; never instantiated.
	 */
	private TestSDK() {
	}

	/** Makes the SDK install before the platform starts; answers the plug-in's extension with the test project enhancer. */
	public static String setUp() throws IOException {
		makeSDK();
		// The enhancer is named by its binary class name so the platform can load it.
		// NewProjectDescriptorTest checks the comment it sets.
		return "<extension point=\"com.brarovia.tad.tools.qml.project.contribution\"><contribution><newProject><enhancer class=\""
				+ TestEnhancer.class.getName() + "\"/></newProject></contribution></extension>";
	}

	/** The folder of the SDK install. */
	public static File sdk() {
		// When QNX_CONFIGURATION is unset the parent is null, and File then takes "sdk" as a path
		// relative to the working directory.
		return new File(System.getenv("QNX_CONFIGURATION"), "sdk");
	}

	/** The SDK install of the QNX configuration folder. */
	private static void makeSDK() throws IOException {
		File tools = new File(sdk(), "host/usr/bin");
		tools.mkdirs();
		// Empty files are enough: QnxFileSystemTest only checks that a tool exists and is
		// read-only.
		for (String tool : new String[] {"nativepackager", "deploy", "signer"}) {
			new File(tools, tool).createNewFile();
		}
		new File(sdk(), "target/usr/include").mkdirs();
		// QnxFileSystemTest maps qnx:/target/usr/include/sdk.h to this file.
		Files.writeString(new File(sdk(), "target/usr/include/sdk.h").toPath(), "#define SDK 1\n");
		Files.writeString(new File(sdk(), "sdk-description.xml").toPath(), "<sdk-description><devices><device><name>Phone"
				+ "</name><ppi>356</ppi><width>768</width><height>1280</height><icon><width>110</width><height>110</height>"
				+ "</icon><kind>phone</kind></device></devices></sdk-description>\n");
		File qconfig = new File(System.getenv("QNX_CONFIGURATION"), "qconfig");
		qconfig.mkdirs();
		// The base is the SDK folder as sdk() gives it. Host and target are relative to it and
		// name the two folders made above.
		Files.writeString(new File(qconfig, "ndk.xml").toPath(), "<installation><name>NDK 2.1.0</name><version>2.1.0"
				+ "</version><base>" + sdk() + "</base><host>host</host><target>target</target></installation>");
	}
}
