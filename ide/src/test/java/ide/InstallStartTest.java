package ide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Assembles the install from the jars the reactor just built and starts it headless: every module
 * of the root pom with a bundle manifest, and CDT core wrapped with its activator from stubs, must
 * resolve in its host and start without error.
 */
class InstallStartTest {
    @Test
    void projectBundlesResolveAndStart() throws Exception {
        // The working directory must be the ide module; its parent is the root.
        File ide = new File("").getAbsoluteFile();
        // build.suffix keeps separate builds in separate target folders.
        String target = "target" + System.getProperty("build.suffix", "");
        File install = new File(ide, target + "/install");
        List<String> project = Assemble.assemble(ide.getParentFile(), install, target);
        // The stubs module must be among the project bundles.
        assertTrue(project.contains("stubs"), project.toString());

        // The framework jar comes from the assembled plugins and runs BundleCheck's classes beside
        // it.
        File[] osgi = new File(install, "plugins").listFiles((dir, name) -> name.startsWith("org.eclipse.osgi_"));
        File classes = new File(BundleCheck.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                osgi[0] + File.pathSeparator + classes, BundleCheck.class.getName(), install.getPath(),
                new File(ide, target + "/workspace").getPath()));
        command.addAll(project);
        // CDT core is checked too, since it is wrapped with its activator from stubs.
        command.add("org.eclipse.cdt.core");
        File log = new File(ide, target + "/bundle-check.log");
        Process check = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        // After 150 seconds the check is killed and fails with -1, showing the log.
        boolean done = check.waitFor(150, TimeUnit.SECONDS);
        if (!done) {
            check.destroyForcibly().waitFor();
        }
        assertEquals(0, done ? check.exitValue() : -1, Files.readString(log.toPath()));
    }
}
