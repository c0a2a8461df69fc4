package testing;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleRequirement;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * A running platform for a test: the bundles of the test class path, the tested plug-in made of
 * the module's classes and test classes with the given plugin.xml, and empty bundles in place of
 * what the class path lacks (the UI and CDT that the plug-ins need only for their other jobs).
 */
public final class BundlePlatform {

	/**
	 * Requirement filters read like "(&(osgi.wiring.bundle=a.b)(bundle-version>=1.2.0))". VERSION
	 * takes only the lower bound, and ATTRIBUTE skips values with '*', so presence and wildcard
	 * tests are left out.
	 */
	private static final Pattern BUNDLE = Pattern.compile("osgi\\.wiring\\.bundle=([^)]+)");
	private static final Pattern PACKAGE = Pattern.compile("osgi\\.wiring\\.package=([^)]+)");
	private static final Pattern ATTRIBUTE = Pattern.compile("\\(([\\w.-]+)=([^)*]+)\\)");
	private static final Pattern VERSION = Pattern.compile("(?:bundle-version|version)>=([0-9.]+)");

	private static Bundle tested;

	private BundlePlatform() {
	}

	/** Starts the platform with the tested plug-in: the module's classes and the test's classes. */
	public static void start(Path dir, Class<?> test, String manifest, String pluginXml) throws Exception {
		// Boot delegation of org.junit and org.opentest4j lets the plug-in's assertions throw the
		// same classes that JUnit catches on the application class path.
		EclipseStarter.setInitialProperties(Map.of("osgi.configuration.area", dir.resolve("config").toUri().toString(),
				"osgi.instance.area", dir.resolve("workspace").toUri().toString(), "osgi.parentClassloader", "app",
				"org.osgi.framework.bootdelegation", "org.junit.*,org.opentest4j.*", "eclipse.ignoreApp", "true",
				"osgi.noShutdown", "true", "osgi.compatibility.bootdelegation", "false"));
		BundleContext context = EclipseStarter.startup(new String[0], null);
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (entry.endsWith(".jar")) {
				try (JarFile jar = new JarFile(entry)) {
					// Jars with a Bundle-SymbolicName are installed by reference; other jars are
					// wrapped; a jar that fails either way is left out.
					if (jar.getManifest() != null && jar.getManifest().getMainAttributes().getValue("Bundle-SymbolicName") != null) {
						context.installBundle("reference:file:" + entry);
					} else {
						wrap(context, dir, entry);
					}
				} catch (Exception e) {
					// not installable
				}
			}
		}
		Path tests = Path.of(test.getProtectionDomain().getCodeSource().getLocation().toURI());
		Path plugin = Files.createDirectories(dir.resolve("plugin/META-INF")).getParent();
		// Bundle-ClassPath is put in front of the first "\nExport-Package:"; a manifest without
		// that header gets no class path.
		Files.writeString(plugin.resolve("META-INF/MANIFEST.MF"), manifest.replaceFirst("\nExport-Package:",
				"\nBundle-ClassPath: external:" + tests.resolveSibling("classes") + "/,external:" + tests + "/\nExport-Package:"));
		Files.writeString(plugin.resolve("plugin.xml"), pluginXml);
		tested = context.installBundle("reference:" + plugin.toUri());
		FrameworkWiring wiring = context.getBundle(0).adapt(FrameworkWiring.class);
		Set<String> made = new HashSet<>();
		// Resolve, collect the unresolved non-optional requirements, install empty bundles that
		// provide them, and repeat until a pass finds nothing missing. Every kind is satisfied
		// next pass: an installed name, an exported package or a filter already in made.
		for (boolean more = true; more;) {
			wiring.resolveBundles(null);
			Map<String, String> bundles = new TreeMap<>();
			Map<String, String> packages = new TreeMap<>();
			List<String> capabilities = new ArrayList<>();
			for (Bundle bundle : context.getBundles()) {
				// Only unresolved bundles are looked at.
				if (bundle.getState() != Bundle.INSTALLED) {
					continue;
				}
				for (BundleRequirement requirement : bundle.adapt(BundleRevision.class).getDeclaredRequirements(null)) {
					String filter = requirement.getDirectives().get("filter");
					if (filter == null || "optional".equals(requirement.getDirectives().get("resolution"))) {
						continue;
					}
					Matcher version = VERSION.matcher(filter);
					String v = version.find() ? version.group(1) : "0.0.0";
					Matcher name = BUNDLE.matcher(filter);
					Matcher pkg = PACKAGE.matcher(filter);
					String namespace = requirement.getNamespace();
					if (namespace.equals(BundleRevision.BUNDLE_NAMESPACE) && name.find() && installed(context, name.group(1)) == null) {
						// Requirements on one name keep the highest lower bound, so one empty
						// bundle satisfies all of them: 3.5.0 and 3.10.0 give 3.10.0, compared
						// numerically.
						bundles.merge(name.group(1), v, BundlePlatform::higher);
					} else if (namespace.equals(BundleRevision.PACKAGE_NAMESPACE) && pkg.find() && !exported(context, pkg.group(1))) {
						packages.merge(pkg.group(1), v, BundlePlatform::higher);
					} else if (!namespace.startsWith("osgi.") && !namespace.equals(BundleRevision.BUNDLE_NAMESPACE)
							&& !namespace.equals(BundleRevision.PACKAGE_NAMESPACE) && made.add(filter)) {
						Matcher attribute = ATTRIBUTE.matcher(filter);
						StringBuilder capability = new StringBuilder(namespace);
						while (attribute.find()) {
							capability.append(';').append(attribute.group(1)).append("=\"").append(attribute.group(2)).append('"');
						}
						capabilities.add("Provide-Capability: " + capability);
					}
				}
			}
			List<String> missing = new ArrayList<>(capabilities);
			bundles.forEach((name, v) -> missing.add("Bundle-SymbolicName: " + name + "\nBundle-Version: " + v));
			packages.forEach((name, v) -> missing.add("Export-Package: " + name + ";version=" + v));
			more = !missing.isEmpty();
			for (String empty : missing) {
				// made only grows, so each index names a new folder; the symbolic name empty.<n>
				// uses the size after the add.
				Path bundle = Files.createDirectories(dir.resolve("empty/" + made.size() + "/META-INF"));
				made.add(bundle.toString());
				Files.writeString(bundle.resolve("MANIFEST.MF"), "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
						+ (empty.startsWith("Bundle-SymbolicName") ? "" : "Bundle-SymbolicName: empty." + made.size() + "\n") + empty + "\n");
				context.installBundle("reference:" + bundle.getParent().toUri());
			}
		}
		// Started in this order before the tested plug-in; a name that is not installed is
		// skipped.
		for (String name : new String[] { "org.apache.felix.scr", "org.eclipse.equinox.common", "org.eclipse.core.runtime" }) {
			Bundle bundle = installed(context, name);
			if (bundle != null) {
				bundle.start();
			}
		}
		tested.start();
	}

	/** Installs a jar that is no bundle as one that exports its packages. */
	private static void wrap(BundleContext context, Path dir, String jar) throws Exception {
		Set<String> packages = new TreeSet<>();
		try (JarFile file = new JarFile(jar)) {
			// Packages come from class entry names; classes in the default package and under
			// META-INF give none, and a jar without packages is not installed.
			file.stream().map(JarEntry::getName).filter(n -> n.endsWith(".class") && n.contains("/") && !n.startsWith("META-INF"))
					.forEach(n -> packages.add(n.substring(0, n.lastIndexOf('/')).replace('/', '.')));
		}
		if (packages.isEmpty()) {
			return;
		}
		// The version comes from the file name: "x-1.2.3.jar" gives 1.2.3, "x-31.1-jre.jar" gives
		// 31.1, "x-1.2.3.4.jar" gives 1.2.3, and no number gives 0.0.0.
		Matcher number = Pattern.compile("-(\\d+(\\.\\d+){0,2})").matcher(Path.of(jar).getFileName().toString());
		String version = number.find() ? number.group(1) : "0.0.0";
		Path bundle = Files.createDirectories(dir.resolve("wrapped/" + Path.of(jar).getFileName() + "/META-INF"));
		Files.writeString(bundle.resolve("MANIFEST.MF"), "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: wrapped."
				+ Path.of(jar).getFileName() + "\nBundle-ClassPath: external:" + jar + "\nDynamicImport-Package: *\nExport-Package: "
				+ String.join(";version=" + version + ",", packages) + ";version=" + version + "\n");
		context.installBundle("reference:" + bundle.getParent().toUri());
	}

	private static String higher(String a, String b) {
		return new org.osgi.framework.Version(a).compareTo(new org.osgi.framework.Version(b)) >= 0 ? a : b;
	}

	private static boolean exported(BundleContext context, String pkg) {
		for (Bundle bundle : context.getBundles()) {
			for (BundleCapability capability : bundle.adapt(BundleRevision.class).getDeclaredCapabilities(BundleRevision.PACKAGE_NAMESPACE)) {
				if (pkg.equals(capability.getAttributes().get(BundleRevision.PACKAGE_NAMESPACE))) {
					return true;
				}
			}
		}
		return false;
	}

	private static Bundle installed(BundleContext context, String name) {
		for (Bundle bundle : context.getBundles()) {
			if (name.equals(bundle.getSymbolicName())) {
				return bundle;
			}
		}
		return null;
	}

	/** Runs a static method of a test class as the tested plug-in loads it. */
	public static Object run(Class<?> steps, String step, Object... args) throws Throwable {
		// Loading through the tested bundle gives its copy of the class, not the class path's. The
		// first method with that name is taken whatever its parameters, so args must fit it.
		for (Method method : tested.loadClass(steps.getName()).getDeclaredMethods()) {
			if (method.getName().equals(step)) {
				method.setAccessible(true);
				try {
					return method.invoke(null, args);
				} catch (InvocationTargetException e) {
					// Unwrapped so the test sees the step's own assertion failure.
					throw e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(step);
	}

	public static void stop() throws Exception {
		EclipseStarter.shutdown();
	}
}
