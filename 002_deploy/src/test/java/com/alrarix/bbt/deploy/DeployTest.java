package com.alrarix.bbt.deploy;

import static com.alrarix.bbt.deploy.TestDevice.app;
import static com.alrarix.bbt.deploy.TestDevice.bar;
import static com.alrarix.bbt.deploy.TestDevice.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.device.Device;
import standin.device.InstallerService;

class DeployTest {
    /**
     * Static, so one folder holds every package this class writes.
     */
    @TempDir
    static File dir;
    static String device;

    @BeforeAll
    static void device() throws Exception {
        device = TestDevice.start();
    }

    /** Runs the tool and returns what it printed. */
    static String deploy(String... args) throws Exception {
        StringBuilder out = new StringBuilder();
        Deploy deploy = new Deploy();
        deploy.setProgressCallback(message -> out.append(message).append('\n'));
        deploy.run(args);
        return out.toString();
    }

    @Test
    void installLaunchAndTerminateAnApp() throws Exception {
        File bar = bar(new File(dir, "life.bar"), "life", "", Map.of("native/bin", "binary", "native/icon.png", "icon"));
        assertTrue(deploy("-installApp", "-device", device, "-password", "pw", "-package", bar.getPath()).contains("result::success"));
        assertEquals("binary", read(new File(app("life"), "native/bin")));
        // Later commands give the device and the package as plain arguments, not after -device and
        // -package.
        assertTrue(deploy("-launchApp", "-password", "pw", device, bar.getPath()).contains("pid::"));
        assertTrue(deploy("-isAppRunning", "-password", "pw", device, bar.getPath()).contains("result::true"));
        deploy("-terminateApp", "-password", "pw", device, bar.getPath());
        assertTrue(deploy("-isAppRunning", "-password", "pw", device, bar.getPath()).contains("result::false"));
    }

    @Test
    void listDeviceInfoAndInstallADebugTokenForThisDevice() throws Exception {
        // The device prints its pin in hex after "0x". The token manifest needs it in decimal, so
        // "1F" becomes 31.
        Matcher pin = Pattern.compile("devicepin::0x(\\w+)").matcher(deploy("-listDeviceInfo", "-device", device, "-password", "pw"));
        assertTrue(pin.find());
        File token = new File(dir, "token.bar");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(token))) {
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            zip.write(("Debug-Token-Device-Id: " + Long.parseLong(pin.group(1), 16) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(deploy("-installDebugToken", token.getPath(), "-device", device, "-password", "pw").contains("result::success"));
    }

    @Test
    void aWrongPasswordGivesTheLoginError() throws Exception {
        IOException e = org.junit.jupiter.api.Assertions.assertThrows(IOException.class,
                () -> deploy("-listDeviceInfo", "-device", device, "-password", "wrong"));
        // The failed login is reported by the message from the resource bundle, not by a result
        // line.
        assertEquals(Messages.getString("Deploy.LoginFailed"), e.getMessage());
    }

    @Test
    void aKeptCookieRefusedByTheDeviceLeadsToANewLogin() throws Exception {
        deploy("-listDeviceInfo", "-device", device, "-password", "pw");
        // The kept cookie is looked up by host and password. The second device below is on the
        // same host, so it gets offered this cookie.
        String kept = new AuthCookieFile("127.0.0.1", "pw").getCookieValue();
        InstallerService other = new InstallerService(0);
        // A second device with its own folder, only an installer, and a free port. It refuses the
        // first device's cookie.
        new Device(new File(dir, "other"), "pw").start(List.of(other));
        assertTrue(deploy("-listDeviceInfo", "-device", "127.0.0.1:" + other.getPort(), "-password", "pw").contains("devicepin::"));
        // The refused cookie must have been replaced by one from a fresh login.
        assertNotEquals(kept, new AuthCookieFile("127.0.0.1", "pw").getCookieValue());
    }

    @Test
    void devModeInstallsIncrementallyOverTheTargetAgent() throws Exception {
        File bar = bar(new File(dir, "inc.bar"), "inc", "", Map.of("native/bin", "v1", "native/icon.png", "icon", "native/data", "d"));
        // The first dev-mode run sends a full Install request and then finishes incrementally.
        String first = deploy("-installApp", "-devMode", "-device", device, "-password", "pw", bar.getPath());
        assertTrue(first.contains("Sending request: Install") && first.contains("Incremental install complete"), first);
        assertEquals("v1", read(new File(app("inc"), "native/bin")));
        assertEquals("d", read(new File(app("inc"), "native/data")));
        // Only native/bin changes, so the second run needs no full install.
        bar(bar, "inc", "", Map.of("native/bin", "v2", "native/icon.png", "icon", "native/data", "d"));
        String second = deploy("-installApp", "-devMode", "-device", device, "-password", "pw", bar.getPath());
        // No request at all means the change went only over the target agent.
        assertFalse(second.contains("Sending request"), second);
        assertEquals("v2", read(new File(app("inc"), "native/bin")));
    }
}
