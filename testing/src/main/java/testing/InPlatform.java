package testing;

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
import java.util.concurrent.Callable;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * A running platform for the tests of a project module, started once per test JVM (one place for
 * the modules whose tests run inside Equinox; a module depends on this jar with scope test and its
 * tests call {@link #run}): the bundles of the test class path,
 * the project's bundles and the tested plug-in (the module's classes, test classes and plugin.xml,
 * run from the module's folder) with their
 * requirements made optional (the workbench is not there, so UI plug-ins start without their
 * activators), and the CDT core jar as the bundle
 * org.eclipse.cdt.core with the stand-in activator of stubs, as the IDE install has it. The folder
 * bin of the build folder, which the pom may put first on the PATH, gets the compiler driver qcc of
 * the SDK that the README's make-sdk.sh lays out in the build folder's sdk, so that managed builds
 * run. Test steps run inside the platform.
 */
public final class InPlatform {
	private static Bundle plugin;

	private InPlatform() {
	}

	/**
	 * Lays out the SDK with the README's make-sdk.sh in the folder sdk, registered in the
	 * QNX_CONFIGURATION folder qnx, and gives make-sdk.sh's exit code.
	 */
	public static int makeSdk(Path sdk, Path qnx) throws Exception {
		// The script path is relative, so the working directory must be the module's folder; the
		// class path goes to the script as its second argument.
		ProcessBuilder makeSdk = new ProcessBuilder("sh", "../050_core/sdk/make-sdk.sh", sdk.toString(),
				System.getProperty("java.class.path")).inheritIO();
		makeSdk.environment().put("QNX_CONFIGURATION", qnx.toString());
		return makeSdk.start().waitFor();
	}

	/**
	 * Runs the static method <code>step</code> of <code>test</code> as the plug-in loads it; the first
	 * call starts the platform with the plug-in of the module whose test classes hold <code>test</code>.
	 */
	public static void run(Class<?> test, String step) throws Throwable {
		run(test, step, null);
	}

	/**
	 * Runs <code>step</code> as {@link #run(Class, String)} does; when this call starts the platform,
	 * <code>setUp</code> first makes the module's own pieces (its fake SDK) and answers the extensions that
	 * the tested plug-in gets besides its plugin.xml (or null), and the tested plug-in keeps its activator.
	 */
	public static void run(Class<?> test, String step, Callable<String> setUp) throws Throwable {
		try {
			Method method = start(test, setUp).loadClass(test.getName()).getDeclaredMethod(step);
			method.setAccessible(true);
			method.invoke(null);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	/**
	 * Synchronized and cached: the platform starts once per JVM, and later calls ignore their
	 * setUp, so only the first caller's extensions and activator choice count.
	 */
	private static synchronized Bundle start(Class<?> test, Callable<String> setUp) throws Exception {
		if (plugin != null) {
			return plugin;
		}
		Path tests = Path.of(test.getProtectionDomain().getCodeSource().getLocation().toURI());
		Path dir = Files.createTempDirectory(tests.getParent(), "platform");
		Path sdk = tests.resolveSibling("sdk");
		// The exit code is not checked here.
		makeSdk(sdk, dir.resolve("qnx"));
		Path qcc = Files.createDirectories(tests.resolveSibling("bin")).resolve("qcc");
		// createSymbolicLink fails on an existing file, so an older link is removed first.
		Files.deleteIfExists(qcc);
		Files.createSymbolicLink(qcc, sdk.resolve("host/usr/bin/qcc"));
		// setUp runs after the SDK is laid out and before the framework starts.
		String extensions = setUp == null ? null : setUp.call();
		EclipseStarter.setInitialProperties(Map.of("osgi.configuration.area", dir.resolve("config").toUri().toString(),
				"osgi.instance.area", dir.resolve("workspace").toUri().toString(), "osgi.parentClassloader", "app",
				"org.osgi.framework.bootdelegation", "org.junit.*,org.opentest4j.*", "eclipse.ignoreApp", "true",
				"osgi.noShutdown", "true", "osgi.compatibility.bootdelegation", "false"));
		BundleContext context = EclipseStarter.startup(new String[0], null);
		String stubs = null;
		String cdt = null;
		Path classes = null;
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			String name = new File(entry).getName();
			if (name.startsWith("eclipse-cdt-core")) {
				cdt = entry;
			} else if (name.matches("(stubs|\\d{3}_\\w+)-1\\.0\\.0\\.jar")) {
				stubs = name.startsWith("stubs") ? entry : stubs;
				try (JarFile jar = new JarFile(entry)) {
					context.installBundle(optional(jar, dir.resolve(name)).toUri().toString());
				}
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
		// Needs both the CDT core jar and the stubs jar on the class path.
		context.installBundle(cdtBundle(cdt, stubs, dir.resolve("org.eclipse.cdt.core.jar")).toUri().toString());
		Path bundle = Files.createDirectories(dir.resolve("plugin/META-INF")).getParent();
		// Read from a path relative to the working directory, that is the module's own manifest.
		Manifest manifest = new Manifest(Files.newInputStream(Path.of("META-INF/MANIFEST.MF")));
		manifest.getMainAttributes().putValue("Bundle-ClassPath", "external:" + classes + "/,external:" + tests + "/");
		// Taken before optional() may drop it, so it can be put back when setUp is given.
		String activator = manifest.getMainAttributes().getValue("Bundle-Activator");
		optional(manifest);
		if (setUp != null && activator != null) {
			manifest.getMainAttributes().putValue("Bundle-Activator", activator);
		}
		try (var out = Files.newOutputStream(bundle.resolve("META-INF/MANIFEST.MF"))) {
			manifest.write(out);
		}
		// Classes are reached through Bundle-ClassPath, so com and META-INF are not linked;
		// plugin.xml is copied only to insert the extensions before every "</plugin>", otherwise
		// it is linked like the rest.
		for (File next : classes.toFile().listFiles()) {
			if (next.getName().equals("plugin.xml") && extensions != null) {
				Files.writeString(bundle.resolve("plugin.xml"), Files.readString(next.toPath()).replace("</plugin>", extensions + "</plugin>"));
			} else if (!next.getName().equals("com") && !next.getName().equals("META-INF")) {
				Files.createSymbolicLink(bundle.resolve(next.getName()), next.toPath());
			}
		}
		plugin = context.installBundle("reference:" + bundle.toUri());
		for (String name : new String[] {"org.apache.felix.scr", "org.eclipse.equinox.common", "org.eclipse.core.runtime"}) {
			for (Bundle b : context.getBundles()) {
				if (name.equals(b.getSymbolicName())) {
					b.start();
				}
			}
		}
		// With osgi.noShutdown the framework outlives startup and there is no stop call, so it is
		// shut down when the JVM exits.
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
	private static Path optional(JarFile in, Path target) throws IOException {
		Manifest manifest = in.getManifest();
		optional(manifest);
		copy(in, manifest, target, null).close();
		return target;
	}

	/** Makes the requirements optional; a UI plug-in loses its activator, which needs the workbench. */
	private static void optional(Manifest manifest) {
		Attributes main = manifest.getMainAttributes();
		// A missing header becomes "null" and keeps the activator; org.eclipse.ui counts only when
		// a comma follows it, as in "org.eclipse.ui,org.eclipse.core.runtime".
		if (String.valueOf(main.getValue("Require-Bundle")).matches("(?s).*org\\.eclipse\\.ui\\s*,.*")) {
			main.remove(new Attributes.Name("Bundle-Activator"));
		}
		for (String header : new String[] {"Require-Bundle", "Import-Package"}) {
			String value = main.getValue(header);
			if (value != null) {
				List<String> clauses = new ArrayList<String>();
				// Commas inside quotes do not split: 'a;bundle-version="[1.0,2.0)",b' gives two
				// clauses.
				for (String clause : value.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
					// A clause that already has any resolution directive is kept as it is.
					clauses.add(clause.trim() + (clause.contains("resolution:=") ? "" : ";resolution:=optional"));
				}
				main.putValue(header, String.join(",", clauses));
			}
		}
	}

	/** The CDT core jar as a bundle, with the stand-in classes of stubs in its packages in place of its own. */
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
				// Stub classes in packages of the CDT jar replace the jar's classes of the same
				// name or are added beside them; stub classes in other packages are left out.
				if (name.endsWith(".class") && packages.contains(name.substring(0, name.lastIndexOf('/')).replace('/', '.'))) {
					standIns.add(name);
				}
			}
			Manifest manifest = new Manifest();
			Attributes main = manifest.getMainAttributes();
			main.putValue("Manifest-Version", "1.0");
			main.putValue("Bundle-ManifestVersion", "2");
			// Fixed headers make the copy the singleton org.eclipse.cdt.core 9.2.100, exporting
			// every package that holds classes.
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

	/** Copies a jar with another manifest, leaving out the entries named in <code>skip</code>; the copy is left open. */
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
}
