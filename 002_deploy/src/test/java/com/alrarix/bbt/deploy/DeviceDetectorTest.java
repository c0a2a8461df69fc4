package com.alrarix.bbt.deploy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.device.InstallerService;

class DeviceDetectorTest {
    @TempDir
    File dir;

    @Test
    void findsTheDeviceAtTheAddressGivenAndReadsItsInfo() throws Exception {
        // The detector gets an address with no port, so this installer listens on 443 rather than
        // on a free port.
        new standin.device.Device(dir, "").start(List.of(new InstallerService(443)));
        Device found = new DeviceDetector(new HashSet<String>()).detectDevice("127.0.0.1");
        assertEquals("Device stand-in 10.1.0 (127.0.0.1)", found.name);
        assertEquals("10.1.0", found.version);
    }
}
