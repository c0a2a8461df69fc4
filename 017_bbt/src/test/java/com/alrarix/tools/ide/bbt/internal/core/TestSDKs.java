package com.alrarix.tools.ide.bbt.internal.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The SDK installs of the tests' platform (testing.InPlatform starts it after {@link #setUp}): the
 * folder QNX_CONFIGURATION (set by the pom) gets an SDK install "NDK" whose tools run the project's
 * packager and signer and whose device target has the library libscreen.so, and an SDK install
 * "Broken" whose host folder lacks them.
 */
public final class TestSDKs {

	private TestSDKs() {
	}

	/** Makes the SDK installs before the platform starts; the plug-in gets no extensions besides its own. */
	public static String setUp() throws IOException {
		makeSDKs();
		return null;
	}

	/** The SDK folder of the install "NDK". */
	public static File sdk() {
		// QNX_CONFIGURATION must be set; without it new File(null) below throws
		// NullPointerException.
		return new File(System.getenv("QNX_CONFIGURATION"), "sdk");
	}

	/** The SDK installs of the QNX configuration folder. */
	private static void makeSDKs() throws IOException {
		File config = new File(System.getenv("QNX_CONFIGURATION"));
		File tools = new File(sdk(), "host/usr/bin");
		tools.mkdirs();
		new File(sdk(), "target/armle-v7/usr/lib").mkdirs();
		// Empty; only its presence in the device target matters, which keeps it out of the device
		// packages.
		new File(sdk(), "target/armle-v7/usr/lib/libscreen.so").createNewFile();
		// Each tool script reruns this JVM with the test class path, so the SDK commands run the
		// project's own classes; the flags allow a security manager and open JDK-internal XML
		// packages to them.
		String java = System.getProperty("java.home") + "/bin/java -Djava.security.manager=allow"
				+ " --add-exports java.xml/com.sun.org.apache.xerces.internal.parsers=ALL-UNNAMED"
				+ " --add-exports java.xml/com.sun.org.apache.xml.internal.serialize=ALL-UNNAMED -cp "
				+ System.getProperty("java.class.path");
		for (String[] tool : new String[][] {{"nativepackager", "com.alrarix.bbt.nativepackager.BarNativePackager"},
				{"deploy", "com.alrarix.bbt.deploy.Deploy"}, {"signer", "net.rim.device.codesigning.barsigner.BarSigner"}}) {
			File script = new File(tools, tool[0]);
			Files.writeString(script.toPath(), "#!/bin/sh\nexec " + java + " " + tool[1] + " \"$@\"\n");
			// Without the executable bit the scripts could not be launched.
			script.setExecutable(true);
		}
		// The devices, libraries, include path and search paths the tests read back.
		Files.writeString(new File(sdk(), "sdk-description.xml").toPath(), "<sdk-description>\n"
				+ "<devices><device><name>Phone</name><ppi>356</ppi><width>768</width><height>1280</height>"
				+ "<icon><width>110</width><height>110</height></icon><kind>phone</kind></device></devices>\n"
				+ "<libraries><category><id>ui</id><name>User interface</name></category>\n"
				+ "<library><name>Screen</name><description>Windows</description><category>ui</category>"
				+ "<libname>screen</libname><include-path>$(QNX_TARGET)/usr/include/screen</include-path></library>\n"
				+ "<library-search-paths><path>lib</path><path>usr/lib</path></library-search-paths></libraries>\n"
				+ "</sdk-description>\n");
		File qconfig = new File(config, "qconfig");
		qconfig.mkdirs();
		// NDK's version has four segments; Broken's has two, which discovery completes from its
		// name.
		Files.writeString(new File(qconfig, "a-ndk.xml").toPath(), "<installation><name>NDK 2.1.0</name>"
				+ "<version>2.1.0.1671</version><base>" + sdk() + "</base><host>host</host><target>target</target></installation>");
		Files.writeString(new File(qconfig, "b-broken.xml").toPath(), "<installation><name>Broken 2.0.1</name>"
				+ "<version>2.0</version><base>" + new File(config, "broken") + "</base><host>host</host>"
				+ "<target>target</target></installation>");
		// Broken gets a host folder with no tools in it, so it is found but not valid.
		new File(config, "broken/host").mkdirs();
	}
}
