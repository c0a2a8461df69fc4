package ide;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.wiring.BundleRevision;

/**
 * Run in its own JVM by InstallStartTest: starts the framework of an install folder
 * (args: install, workspace, symbolic names of the project's bundles), then starts each project
 * bundle and exits 1 when one is missing, does not resolve or its activator throws.
 */
public final class BundleCheck {
    public static void main(String[] args) throws Exception {
        File install = new File(args[0]);
        // These must be set before startup; the configuration area is where Assemble wrote
        // config.ini.
        EclipseStarter.setInitialProperties(Map.of("osgi.install.area", install.toURI().toString(),
                "osgi.configuration.area", new File(install, "configuration").toURI().toString(),
                "osgi.instance.area", new File(args[1]).toURI().toString()));
        BundleContext context = EclipseStarter.startup(new String[] {"-consoleLog"}, null);
        // Names are removed as they are found; any left at the end were not installed.
        Set<String> project = new LinkedHashSet<>(Arrays.asList(args).subList(2, args.length));
        List<String> failures = new ArrayList<>();
        for (Bundle bundle : context.getBundles()) {
            // Skips bundles outside the project and a second bundle with an already-seen name.
            if (!project.remove(bundle.getSymbolicName())) {
                continue;
            }
            try {
                // Fragments cannot be started; one still INSTALLED did not resolve.
                if ((bundle.adapt(BundleRevision.class).getTypes() & BundleRevision.TYPE_FRAGMENT) == 0) {
                    // Transient, so the start is not persisted in the configuration area.
                    bundle.start(Bundle.START_TRANSIENT);
                } else if (bundle.getState() == Bundle.INSTALLED) {
                    failures.add(bundle.getSymbolicName() + ": fragment does not resolve");
                }
                System.out.println("OK " + bundle.getSymbolicName());
            } catch (BundleException e) {
                failures.add(bundle.getSymbolicName() + ": " + e.getMessage() + (e.getCause() == null ? "" : " " + e.getCause()));
            }
        }
        project.forEach(name -> failures.add(name + ": not installed"));
        failures.forEach(failure -> System.out.println("FAILED " + failure));
        EclipseStarter.shutdown();
        // The exit code is the only result InstallStartTest reads.
        System.exit(failures.isEmpty() ? 0 : 1);
    }

    private BundleCheck() {
    }
}
