package com.brarovia.tad.tools.qml.sim.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.runtime.IPath;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The three command-line checks, each run as the README runs it: in its own JVM against the
 * rendering engine's stand-in; and the compatibility check's runner and stored verdicts.
 */
class ChecksTest {

    /**
     * The engine target folder comes from the build as a system property and is passed to each
     * check as -target.
     */
    private static final String TARGET = System.getProperty("engine.target");
    /**
     * The folder or jar holding the check classes, used as the classpath of each child JVM.
     */
    private static final String CP = new File(RenderingCheck.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getPath();

    @TempDir
    Path dir;
    /**
     * Shared by all runs in one test, so the counts below add up across runs.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    @BeforeEach
    void qmlFiles() throws IOException {
        Files.writeString(dir.resolve("main.qml"), "import bb.cascades 1.0\n\nPage {\n}\n");
        Files.createDirectories(dir.resolve("sub"));
        Files.writeString(dir.resolve("sub/item.qml"), "import bb.cascades 1.0\n\nContainer {\n}\n");
        // Not a QML file; the checks must not load it.
        Files.writeString(dir.resolve("notes.txt"), "not QML");
    }

    private int run(Class<?> check, String... args) throws Exception {
        // The child runs the same JVM as the test. Arguments are joined with single spaces.
        StringBuilder cmd = new StringBuilder(System.getProperty("java.home") + "/bin/java -cp " + CP + " " + check.getName());
        for (String arg : args) {
            cmd.append(' ').append(arg);
        }
        PrintStream out = new PrintStream(output, true);
        return RuntimeHelper.exec(cmd.toString(), out, out);
    }

    private long count(String line) {
        return output.toString().lines().filter(l -> l.startsWith(line)).count();
    }

    @Test
    void eachCheckLoadsTheQmlFilesOfItsFolder() throws Exception {
        assertEquals(0, run(RenderingCheck.class, "-target", TARGET, "-dir", dir.toString()));
        assertEquals(0, run(LongTermStabilityCheck.class, "-target", TARGET, "-dir", dir.toString(), "-r"));
        assertEquals(0, run(OpenCloseStabilityCheck.class, "-target", TARGET, "-dir", dir.toString(), "-r"));
        // The counts cover all three runs together: two of them log the nested asset and the
        // statistics line.
        assertEquals(2, count("\tLoading asset: asset:///sub/item.qml"));
        assertEquals(2, count("Stats: 3 files loaded. 2 assets loaded."));
        assertEquals(0, count("Processing of file"));
    }

    @Test
    void triesRepeatEachLoad() throws Exception {
        // -t 3 repeats each load, so main.qml appears three times from one run.
        assertEquals(0, run(OpenCloseStabilityCheck.class, "-target", TARGET, "-dir", dir.toString(), "-t", "3"));
        assertEquals(3, count("\tLoading asset: asset:///main.qml"));
    }

    @Test
    void badArgumentsPrintTheHelp() throws Exception {
        // Each of the four bad invocations exits with 1 and prints the help once.
        assertEquals(1, run(RenderingCheck.class));
        assertEquals(1, run(RenderingCheck.class, "-target"));
        assertEquals(1, run(LongTermStabilityCheck.class, "-target", TARGET, "-x"));
        // Only this run, which lacks -dir, adds its own message.
        assertEquals(1, run(OpenCloseStabilityCheck.class, "-target", TARGET));
        assertEquals(4, count("QML Preview command line verifier."));
        assertEquals(1, count("Asset dir is missing."));
    }

    @Test
    void storedVerdictIsReusedWithoutACheck() throws Exception {
        IPath target = org.eclipse.core.runtime.Path.fromOSString(dir.toString());
        // With only the failed marker present, the check reports that it is already disabled and
        // runs nothing.
        Files.createFile(dir.resolve(".simulator.check.failed"));
        assertEquals(RuntimeHelper.EXIT_ALREADY_DISABLED, RuntimeHelper.checkQMLPreviewAvailability(null, target, false));
        // With both markers present, the ok marker decides.
        Files.createFile(dir.resolve(".simulator.check.ok"));
        assertEquals(RuntimeHelper.EXIT_SUCCESS, RuntimeHelper.checkQMLPreviewAvailability(null, target, false));
    }
}
