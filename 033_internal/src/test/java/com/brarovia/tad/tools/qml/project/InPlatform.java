package com.brarovia.tad.tools.qml.project;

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
 * the project's bundles with their requirements made optional (the UI bundles they name are not
 * there), the CDT core jar as the bundle org.eclipse.cdt.core with the stand-in classes of stubs,
 * and this plug-in made of its classes, its test classes and its plugin.xml with a test project
 * enhancer. Before it starts, the folder QNX_CONFIGURATION (set by the pom) gets an SDK install
 * whose host folder has the SDK's tools (empty files) and whose target folder has one header.
 * Test steps run inside the platform, as the plug-in loads them.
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

	/** The folder of the SDK install. */
	public static File sdk() {
		return new File(System.getenv("QNX_CONFIGURATION"), "sdk");
	}

	private static synchronized Bundle start() throws Exception {
		if (plugin != null) {
			return plugin;
		}
		Path dir = Files.createTempDirectory("platform033");
		makeSDK();
		EclipseStarter.setInitialProperties(Map.of("osgi.configuration.area", dir.resolve("config").toUri().toString(),
				"osgi.instance.area", dir.resolve("workspace").toUri().toString(), "osgi.parentClassloader", "app",
				"org.osgi.framework.bootdelegation", "org.junit.*,org.opentest4j.*", "eclipse.ignoreApp", "true",
				"osgi.noShutdown", "true", "osgi.compatibility.bootdelegation", "false",
				"osgi.compatibility.errorOnFailedStart", "false"));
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
			try (JarFile in = new JarFile(next)) {
				Manifest manifest = in.getManifest();
				optional(manifest);
				copy(in, manifest, dir.resolve(new File(next).getName()), null).close();
			}
			context.installBundle(dir.resolve(new File(next).getName()).toUri().toString());
		}
		Path bundle = Files.createDirectories(dir.resolve("plugin/META-INF")).getParent();
		Path tests = Path.of(InPlatform.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Manifest manifest = new Manifest(Files.newInputStream(Path.of("META-INF/MANIFEST.MF")));
		optional(manifest);
		manifest.getMainAttributes().putValue("Bundle-ClassPath", "external:" + classes + "/,external:" + tests + "/");
		try (var out = Files.newOutputStream(bundle.resolve("META-INF/MANIFEST.MF"))) {
			manifest.write(out);
		}
		Files.writeString(bundle.resolve("plugin.xml"), Files.readString(Path.of("plugin.xml")).replace("</plugin>",
				"<extension point=\"com.brarovia.tad.tools.qml.project.contribution\"><contribution><newProject><enhancer class=\""
						+ TestEnhancer.class.getName() + "\"/></newProject></contribution></extension></plugin>"));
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

	/** Makes the required bundles and imported packages of a manifest optional. */
	private static void optional(Manifest manifest) {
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

	/** Copies a jar with another manifest, leaving out the entries named in <code>skip</code>; returns it open. */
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
		return out;
	}

	/** The SDK install of the QNX configuration folder. */
	private static void makeSDK() throws IOException {
		File tools = new File(sdk(), "host/usr/bin");
		tools.mkdirs();
		for (String tool : new String[] {"nativepackager", "deploy", "signer"}) {
			new File(tools, tool).createNewFile();
		}
		new File(sdk(), "target/usr/include").mkdirs();
		Files.writeString(new File(sdk(), "target/usr/include/sdk.h").toPath(), "#define SDK 1\n");
		Files.writeString(new File(sdk(), "sdk-description.xml").toPath(), "<sdk-description><devices><device><name>Phone"
				+ "</name><ppi>356</ppi><width>768</width><height>1280</height><icon><width>110</width><height>110</height>"
				+ "</icon><kind>phone</kind></device></devices></sdk-description>\n");
		File qconfig = new File(System.getenv("QNX_CONFIGURATION"), "qconfig");
		qconfig.mkdirs();
		Files.writeString(new File(qconfig, "ndk.xml").toPath(), "<installation><name>NDK 2.1.0</name><version>2.1.0"
				+ "</version><base>" + sdk() + "</base><host>host</host><target>target</target></installation>");
	}
}
