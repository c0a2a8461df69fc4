package com.alrarix.bbt.deploy.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alrarix.bbt.deploy.TestDevice;

class DeploymentFrameTest {
    @TempDir
    File dir;

    @Test
    void theWindowInstallsThePackage() throws Exception {
        // Skipped without a display.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        String device = TestDevice.start();
        File bar = TestDevice.bar(new File(dir, "gui.bar"), "gui", "", Map.of("native/bin", "b", "native/icon.png", "i"));
        DeploymentFrame[] frame = new DeploymentFrame[1];
        // The frame is built and the button pressed on the event thread. Completion is then polled
        // off that thread.
        EventQueue.invokeAndWait(() -> {
            frame[0] = new DeploymentFrame(bar.getPath(), device, "pw");
            frame[0].setVisible(true);
            frame[0].installButtonActionPerformed(null);
        });
        // Waits up to 100 × 100 ms = 10 s for the success line. A failure shows the text area's
        // output.
        for (int i = 0; i < 100 && !frame[0].textArea.getText().contains("result::success"); i++) {
            Thread.sleep(100);
        }
        assertTrue(TestDevice.app("gui").isDirectory(), frame[0].textArea.getText());
        EventQueue.invokeAndWait(frame[0]::dispose);
    }
}
