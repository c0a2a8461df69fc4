package com.alrarix.bbt.deploy;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.device.Device;
import standin.device.InstallerService;
import standin.device.TargetAgent;

/** The device stand-in the tests share (password "pw", installer on a free port, agent on 8000), and packages for it. */
public final class TestDevice {
    public static final File DIR = new File(System.getProperty("user.home"), "test-device"); // the build folder (pom)
    /**
     * Null until the first start. After that, every test class gets the same address.
     */
    public static String address;

    /**
     * Synchronized and cached, so one device serves all test classes, even when they run in
     * parallel.
     */
    public static synchronized String start() throws Exception {
        if (address == null) {
            if (DIR.exists()) {
                try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(DIR.toPath())) {
                    // Deepest paths first, so files go before their folders. Apps left from an
                    // earlier run can't satisfy the tests.
                    files.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
            // Port 0 takes a free port. The agent stays on 8000 because SyncTest connects there
            // directly.
            InstallerService installer = new InstallerService(0);
            new Device(DIR, "pw").start(List.of(installer, new TargetAgent(8000)));
            address = "127.0.0.1:" + installer.getPort();
        }
        return address;
    }

    /** Where the device keeps the app of a package made by {@link #bar}. */
    public static File app(String name) {
        // ".id1" matches the Package-Id that bar writes.
        return new File(DIR, "apps/" + name + ".id1");
    }

    /**
     * Writes a package of the files (path to content): its manifest names the app, has the extra
     * application attributes, an entry point native/bin with icon native/icon.png, and lists each
     * file with its SHA-512 digest.
     */
    public static File bar(File file, String name, String extra, Map<String, String> files) throws Exception {
        // Entry-Point "app/native/bin" names the asset native/bin. The files should include
        // native/bin and native/icon.png.
        StringBuilder manifest = new StringBuilder("Archive-Manifest-Version: 1.1\n\nPackage-Type: application\nPackage-Name: " + name
                + "\nPackage-Id: id1\nPackage-Version: 1.0.0.1\n\nApplication-Name: App\n" + extra
                + "\nEntry-Point-Name: App\nEntry-Point: app/native/bin\nEntry-Point-Icon: native/icon.png\n");
        for (Map.Entry<String, String> f : files.entrySet()) {
            // Digests are taken over the UTF-8 content, the same bytes written into the zip.
            byte[] digest = MessageDigest.getInstance("SHA-512").digest(f.getValue().getBytes(StandardCharsets.UTF_8));
            manifest.append("\nArchive-Asset-Name: ").append(f.getKey()).append("\nArchive-Asset-SHA-512-Digest: ")
                    .append(Base64.getUrlEncoder().withoutPadding().encodeToString(digest)).append('\n');
        }
        // The file must have a parent folder.
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            zip.write(manifest.toString().getBytes(StandardCharsets.UTF_8));
            for (Map.Entry<String, String> f : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(f.getKey()));
                zip.write(f.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    public static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
