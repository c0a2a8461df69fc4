package com.alrarix.bbt.deploy.sync;

import static com.alrarix.bbt.deploy.TestDevice.app;
import static com.alrarix.bbt.deploy.TestDevice.bar;
import static com.alrarix.bbt.deploy.TestDevice.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alrarix.bbt.deploy.Deploy;
import com.alrarix.bbt.deploy.TestDevice;
import com.alrarix.tools.ide.utils.target.QConnSocket;
import com.garrobex.tools.bar.BarLibrary;

/** The sync's diff against the device's copy, and the mini package's rules. */
class SyncTest {
    @TempDir
    File dir;

    /**
     * V1 has native/old, so a later version can drop it.
     */
    static final Map<String, String> V1 = Map.of("native/bin", "v1", "native/icon.png", "icon", "native/old", "old");

    /** Installs v1 of the app, then syncs the package to it; returns the sync result and its messages. */
    List<String> sync(String name, String extra, Map<String, String> files) throws Exception {
        String device = TestDevice.start();
        // Each call first does a full install of v1 under the name. Tests use distinct names
        // because the device is shared.
        new Deploy().run("-installApp", "-device", device, "-password", "pw", bar(new File(dir, "v1.bar"), name, "", V1).getPath());
        List<String> messages = new ArrayList<String>();
        // The target agent that TestDevice starts on 8000. The socket is closed even when the sync
        // throws.
        QConnSocket qconn = new QConnSocket("127.0.0.1", 8000);
        try {
            SyncService sync = new SyncService(BarLibrary.createBar(bar(new File(dir, "v2.bar"), name, extra, files)), qconn);
            // The sync result is added after all messages, so the last element is "true" or
            // "false".
            messages.add(String.valueOf(sync.run(new SyncService.NullSyncProgressMonitor() {
                @Override
                public void info(String message) {
                    messages.add(message);
                }
            })));
        } finally {
            qconn.close();
        }
        return messages;
    }

    @Test
    void changedAndNewFilesAreUploadedAndRemovedOnesDeleted() throws Exception {
        List<String> result = sync("s1", "", Map.of("native/bin", "v2", "native/icon.png", "icon", "native/new", "new"));
        assertEquals("true", result.get(result.size() - 1), result.toString());
        assertEquals("v2", read(new File(app("s1"), "native/bin")));
        assertEquals("new", read(new File(app("s1"), "native/new")));
        assertFalse(new File(app("s1"), "native/old").exists());
        // The device's manifest is replaced by the new package's one.
        assertTrue(read(new File(app("s1"), "META-INF/MANIFEST.MF")).contains("Archive-Asset-Name: native/new"));
    }

    @Test
    void changedManifestPropertiesAndIconsNeedAFullInstall() throws Exception {
        // An added application attribute makes the sync refuse and return false.
        List<String> result = sync("s2", "Application-Category: core.games\n", V1);
        assertTrue(result.contains("false") && result.toString().contains("incremental sync not possible"), result.toString());
        result = sync("s3", "", Map.of("native/bin", "v1", "native/icon.png", "new icon", "native/old", "old"));
        assertTrue(result.contains("Icon changed, incremental sync not possible."), result.toString());
        // A refused sync leaves the device copy unchanged.
        assertEquals("icon", read(new File(app("s3"), "native/icon.png")));
    }

    @Test
    void miniPackageKeepsIconsEmptiesBinariesAndDropsTheRest() throws Exception {
        // The part in braces is dropped, and the rest is split on ':'.
        assertEquals(List.of("icon.png", "b.png"), MiniBARGenerator.parseImageAssets("{a}icon.png:b.png"));
        // Assignments before the binary and its arguments are skipped. The "app/" prefix is
        // removed, and the escaped space is kept.
        assertEquals("native/my\\ bin", MiniBARGenerator.parseEntryPointBinary("A=1 B=x/y app/native/my\\ bin -arg"));
        // A binary with no directory gives null.
        assertNull(MiniBARGenerator.parseEntryPointBinary("nodir -arg"));
        File mini = new MiniBARGenerator(BarLibrary.createBar(bar(new File(dir, "m.bar"), "m", "", V1))).generate();
        try (ZipFile zip = new ZipFile(mini)) {
            assertEquals("icon", new String(zip.getInputStream(zip.getEntry("native/icon.png")).readAllBytes()));
            // The entry-point binary stays, but empty.
            assertEquals(0, zip.getEntry("native/bin").getSize());
            assertNull(zip.getEntry("native/old"));
            String manifest = new String(zip.getInputStream(zip.getEntry("META-INF/MANIFEST.MF")).readAllBytes());
            // The manifest keeps a digest line, checked by its start, and lists no dropped asset.
            assertTrue(manifest.contains("Archive-Asset-SHA-512-Digest: z4PhNX7vuL3x") && !manifest.contains("native/old"), manifest);
        }
    }
}
