package com.alrarix.tools.ide.bbt.target.core.internal;

import testing.BundlePlatform;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.device.Device;
import standin.device.SecureConnectionService;
import standin.device.TargetAgent;

/**
 * Device targets in a running platform against the device stand-in (its secure-connection service
 * on the port the connection thread uses, its target agent): made by the target provider with an
 * SSH key of their own, connected with the device password, matched to packages by architecture.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DeviceTargetTest {

	@TempDir
	static Path dir;
	static TargetAgent agent;

	@BeforeAll
	static void start() throws Throwable {
		agent = new TargetAgent(0);
		new Device(dir.resolve("device").toFile(), "secret").start(List.of(new SecureConnectionService(4455), agent));
		String xml = Files.readString(Path.of("plugin.xml")).replace("</plugin>",
				"<extension point=\"com.alrarix.tools.bbt.core.sdkProviders\"><provider class=\""
						+ TestSDKProvider.class.getName() + "\"/></extension></plugin>");
		BundlePlatform.start(dir, DeviceTargetTest.class, Files.readString(Path.of("META-INF/MANIFEST.MF")), xml);
		step("useKey", dir.resolve("bbt_id_rsa").toString());
	}

	@AfterAll
	static void stop() throws Exception {
		BundlePlatform.stop();
		agent.close();
	}

	private static void step(String name, Object... args) throws Throwable {
		BundlePlatform.run(DeviceTargetSteps.class, name, args);
	}

	@Test
	@Order(1)
	void targetConnectsWithItsPasswordAndPushesItsKey() throws Throwable {
		step("targetConnectsWithItsPassword", agent.getPort());
		assertTrue(Files.isRegularFile(dir.resolve("bbt_id_rsa")));
		assertEquals(Files.readString(dir.resolve("bbt_id_rsa.pub")).trim(),
				Files.readString(dir.resolve("device/.ssh/authorized_keys")).trim());
	}

	@Test
	@Order(2)
	void wrongPasswordIsRefused() throws Throwable {
		step("wrongPasswordIsRefused", agent.getPort());
	}

	@Test
	@Order(3)
	void keysAreValidated() throws Throwable {
		step("keysAreValidated", dir.toString());
	}

	@Test
	@Order(4)
	void packageArchitectureNeedsAMatchingConnectedTarget() throws Throwable {
		step("packageArchitectureNeedsAMatchingConnectedTarget");
	}

	@Test
	@Order(5)
	void aDeviceLogWhoseLaunchFailedIsLeftStoppedAndReplaced() throws Throwable {
		step("aDeviceLogWhoseLaunchFailedIsLeftStoppedAndReplaced");
	}
}
