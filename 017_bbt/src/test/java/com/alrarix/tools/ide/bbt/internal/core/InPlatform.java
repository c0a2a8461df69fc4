package com.alrarix.tools.ide.bbt.internal.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * A running platform for the tests, started once per test JVM: the bundles of the test class path,
 * the project's own bundles with their requirements made optional (so that the UI and HTTP bundles
 * they name need not be there), the CDT core jar as the bundle org.eclipse.cdt.core with the
 * stand-in activator of stubs (as the IDE install has it), and this plug-in made of its classes,
 * its test classes and its plugin.xml. Before it starts, the folder QNX_CONFIGURATION (set by the
 * pom) gets an SDK install "NDK" whose tools run the project's packager and signer and whose
 * device target has the library libscreen.so, and an SDK
 * install "Broken" whose host folder lacks them. Test steps run inside the platform, as the
 * plug-in loads them.
 */
public final class InPlatform {
	private static Bundle plugin;

	private InPlatform() {
	}

	/** Runs the static method <code>step</code> of <code>test</code> as the plug-in loads it. */
	public static void run(Class<?> test, String step) throws Throwable {
		try {
			Method method = start().loadClass(test.getName()).getDeclaredMethod(step);
			method.setAccessible(true);
			method.invoke(null);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	/** The SDK folder of the install "NDK". */
	public static File sdk() {
		return new File(System.getenv("QNX_CONFIGURATION"), "sdk");
	}

	private static synchronized Bundle start() throws Exception {
		if (plugin != null) {
			return plugin;
		}
		Path dir = Files.createTempDirectory(Path.of(System.getenv("QNX_CONFIGURATION")).getParent(), "platform");
		makeSDKs();
		EclipseStarter.setInitialProperties(Map.of("osgi.configuration.area", dir.resolve("config").toUri().toString(),
				"osgi.instance.area", dir.resolve("workspace").toUri().toString(), "osgi.parentClassloader", "app",
				"org.osgi.framework.bootdelegation", "org.junit.*,org.opentest4j.*", "eclipse.ignoreApp", "true",
				"osgi.noShutdown", "true", "osgi.compatibility.bootdelegation", "false"));
		BundleContext context = EclipseStarter.startup(new String[0], null);
		String stubs = null;
		String cdt = null;
		List<String> project = new ArrayList<String>();
		Path classes = null;
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			String name = new File(entry).getName();
			if (name.startsWith("eclipse-cdt-core")) {
				cdt = entry;
			} else if (name.matches("(stubs|\\d{3}_\\w+)-1\\.0\\.0\\.jar")) {
				project.add(entry);
				stubs = name.startsWith("stubs") ? entry : stubs;
			} else if (name.equals("classes")) {
				classes = Path.of(entry);
			} else if (entry.endsWith(".jar")) {
				try {
					context.installBundle("reference:file:" + entry);
				} catch (Exception e) {
					// not a bundle
				}
			}
		}
		context.installBundle(cdtBundle(cdt, stubs, dir.resolve("org.eclipse.cdt.core.jar")).toUri().toString());
		for (String next : project) {
			context.installBundle(optional(next, dir.resolve(new File(next).getName())).toUri().toString());
		}
		Path bundle = Files.createDirectories(dir.resolve("plugin/META-INF")).getParent();
		Path tests = Path.of(InPlatform.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		String manifest = Files.readString(Path.of("META-INF/MANIFEST.MF")).trim()
				+ "\nBundle-ClassPath: external:" + classes + "/,external:" + tests + "/\n";
		Files.writeString(bundle.resolve("META-INF/MANIFEST.MF"), manifest);
		Files.copy(Path.of("plugin.xml"), bundle.resolve("plugin.xml"));
		for (String folder : new String[] {"templates", "schema"}) {
			Files.createSymbolicLink(bundle.resolve(folder), classes.resolve(folder));
		}
		plugin = context.installBundle("reference:" + bundle.toUri());
		for (String name : new String[] {"org.apache.felix.scr", "org.eclipse.equinox.common", "org.eclipse.core.runtime"}) {
			for (Bundle b : context.getBundles()) {
				if (name.equals(b.getSymbolicName())) {
					b.start();
				}
			}
		}
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				EclipseStarter.shutdown();
			} catch (Exception e) {
				// the JVM ends anyway
			}
		}));
		return plugin;
	}

	/** A copy of a project bundle whose required bundles and imported packages are all optional. */
	private static Path optional(String jar, Path target) throws IOException {
		try (JarFile in = new JarFile(jar)) {
			Manifest manifest = in.getManifest();
			Attributes main = manifest.getMainAttributes();
			for (String header : new String[] {"Require-Bundle", "Import-Package"}) {
				String value = main.getValue(header);
				if (value != null) {
					List<String> clauses = new ArrayList<String>();
					for (String clause : value.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
						clauses.add(clause.trim() + (clause.contains("resolution:=") ? "" : ";resolution:=optional"));
					}
					main.putValue(header, String.join(",", clauses));
				}
			}
			copy(in, manifest, target, null);
		}
		return target;
	}

	/**
	 * The CDT core jar as a bundle, with the stand-in classes of stubs that lie in its packages in
	 * place of its own (as the IDE install wraps it).
	 */
	private static Path cdtBundle(String cdt, String stubs, Path target) throws IOException {
		TreeSet<String> packages = new TreeSet<String>();
		TreeSet<String> standIns = new TreeSet<String>();
		try (JarFile in = new JarFile(cdt); JarFile standIn = new JarFile(stubs)) {
			for (Enumeration<JarEntry> e = in.entries(); e.hasMoreElements();) {
				String name = e.nextElement().getName();
				if (name.endsWith(".class")) {
					packages.add(name.substring(0, name.lastIndexOf('/')).replace('/', '.'));
				}
			}
			for (Enumeration<JarEntry> e = standIn.entries(); e.hasMoreElements();) {
				String name = e.nextElement().getName();
				if (name.endsWith(".class") && packages.contains(name.substring(0, name.lastIndexOf('/')).replace('/', '.'))) {
					standIns.add(name);
				}
			}
			Manifest manifest = new Manifest();
			Attributes main = manifest.getMainAttributes();
			main.putValue("Manifest-Version", "1.0");
			main.putValue("Bundle-ManifestVersion", "2");
			main.putValue("Bundle-SymbolicName", "org.eclipse.cdt.core;singleton:=true");
			main.putValue("Bundle-Version", "9.2.100");
			main.putValue("Bundle-Activator", "org.eclipse.cdt.core.CCorePlugin");
			main.putValue("Bundle-ActivationPolicy", "lazy");
			main.putValue("Require-Bundle", "org.eclipse.core.runtime,org.eclipse.core.resources");
			main.putValue("DynamicImport-Package", "*");
			main.putValue("Export-Package", String.join(",", packages));
			try (JarOutputStream out = copy(in, manifest, target, standIns)) {
				for (String name : standIns) {
					out.putNextEntry(new JarEntry(name));
					try (InputStream data = standIn.getInputStream(standIn.getEntry(name))) {
						data.transferTo(out);
					}
				}
			}
		}
		return target;
	}

	/** Copies a jar with another manifest, leaving out the entries named in <code>skip</code>; returns it still open when skip is given. */
	private static JarOutputStream copy(JarFile in, Manifest manifest, Path target, TreeSet<String> skip) throws IOException {
		JarOutputStream out = new JarOutputStream(Files.newOutputStream(target), manifest);
		for (Enumeration<JarEntry> e = in.entries(); e.hasMoreElements();) {
			JarEntry next = e.nextElement();
			if (next.getName().startsWith("META-INF/MANIFEST.MF") || (skip != null && skip.contains(next.getName()))) {
				continue;
			}
			out.putNextEntry(new JarEntry(next.getName()));
			try (InputStream data = in.getInputStream(next)) {
				data.transferTo(out);
			}
		}
		if (skip == null) {
			out.close();
		}
		return out;
	}

	/** The SDK installs of the QNX configuration folder. */
	private static void makeSDKs() throws IOException {
		File config = new File(System.getenv("QNX_CONFIGURATION"));
		File tools = new File(sdk(), "host/usr/bin");
		tools.mkdirs();
		new File(sdk(), "target/armle-v7/usr/lib").mkdirs();
		new File(sdk(), "target/armle-v7/usr/lib/libscreen.so").createNewFile();
		String java = System.getProperty("java.home") + "/bin/java -Djava.security.manager=allow"
				+ " --add-exports java.xml/com.sun.org.apache.xerces.internal.parsers=ALL-UNNAMED"
				+ " --add-exports java.xml/com.sun.org.apache.xml.internal.serialize=ALL-UNNAMED -cp "
				+ System.getProperty("java.class.path");
		for (String[] tool : new String[][] {{"nativepackager", "com.alrarix.bbt.nativepackager.BarNativePackager"},
				{"deploy", "com.alrarix.bbt.deploy.Deploy"}, {"signer", "net.rim.device.codesigning.barsigner.BarSigner"}}) {
			File script = new File(tools, tool[0]);
			Files.writeString(script.toPath(), "#!/bin/sh\nexec " + java + " " + tool[1] + " \"$@\"\n");
			script.setExecutable(true);
		}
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
		Files.writeString(new File(qconfig, "a-ndk.xml").toPath(), "<installation><name>NDK 2.1.0</name>"
				+ "<version>2.1.0.1671</version><base>" + sdk() + "</base><host>host</host><target>target</target></installation>");
		Files.writeString(new File(qconfig, "b-broken.xml").toPath(), "<installation><name>Broken 2.0.1</name>"
				+ "<version>2.0</version><base>" + new File(config, "broken") + "</base><host>host</host>"
				+ "<target>target</target></installation>");
		new File(config, "broken/host").mkdirs();
	}
}
