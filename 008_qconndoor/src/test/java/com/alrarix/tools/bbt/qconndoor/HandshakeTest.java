package com.alrarix.tools.bbt.qconndoor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.bbt.qconndoor.internal.ConnectionRegistry;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.IRTASCredentialsProviderRegistry;
import com.alrarix.tools.bbt.qconndoor.internal.settings.RTASCredentials;
import com.alrarix.tools.bbt.qconndoor.internal.settings.RTASSetting;
import com.alrarix.tools.bbt.qconndoor.internal.target.SecureTargetConnectionException;
import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;
import com.alrarix.tools.bbt.qconndoor.settings.ISettingsManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.device.Device;
import standin.device.SecureConnectionService;

/** The library against the device stand-in's secure-connection service. */
class HandshakeTest {

	private static final byte[] KEY = "ssh-rsa AAAA test".getBytes();

	@TempDir
	File dir;

	private final ConnectionRegistry registry = new ConnectionRegistry();
	private SecureConnectionService service;

	private ISecureTargetSetting device(String password, int version, String hostPassword) throws Exception {
		service = new SecureConnectionService(0);
		new Device(dir, password).start(List.of(service));
		return ISettingsManager.INSTANCE.addTargetSetting("127.0.0.1", service.getPort(), version, hostPassword, false);
	}

	@AfterEach
	void stop() throws Exception {
		if (service != null) {
			service.stop();
		}
	}

	@Test
	void registryKeepsTheConnectionUntilClosed() throws Exception {
		ISecureTargetSetting setting = device("secret", 2, "secret");
		List<String> events = new ArrayList<String>();
		registry.addConnectionRegistryListener(new IConnectionRegistryListener() {
			public void connectionCreated(ISecureTargetSetting s, ISecureTargetConnection c) {
				events.add("created " + c.isConnected());
			}

			public void connectionClosed(ISecureTargetSetting s) {
				events.add("closed");
			}
		});
		ISecureTargetConnection connection = registry.createConnectionToTarget(setting, KEY, false);
		assertSame(connection, registry.getActiveConnectionForTarget(setting));
		assertEquals(new String(KEY), Files.readString(new File(dir, ".ssh/authorized_keys").toPath()));

		registry.closeTargetConnection(setting);
		assertNull(registry.getActiveConnectionForTarget(setting));
		assertFalse(connection.isConnected());
		assertEquals(List.of("created true", "closed"), events);
	}

	@Test
	void deviceWithoutPasswordNeedsNone() throws Exception {
		ISecureTargetSetting setting = device("", 2, null);
		assertTrue(registry.createConnectionToTarget(setting, KEY, false).isConnected());
	}

	@Test
	void wrongPasswordIsRejected() throws Exception {
		ISecureTargetSetting setting = device("secret", 2, "guess");
		SecureTargetConnectionException e = assertThrows(SecureTargetConnectionException.class,
				() -> registry.createConnectionToTarget(setting, KEY, false));
		assertTrue(e.getMessage().contains("password you provided is incorrect"), e.getMessage());
		assertFalse(new File(dir, ".ssh/authorized_keys").exists());
	}

	@Test
	void mismatchedVersionIsRetriedWithTheTargetsVersion() throws Exception {
		ISecureTargetSetting setting = device("secret", 1, "secret");
		assertTrue(registry.createConnectionToTarget(setting, KEY, false).isConnected());
		assertEquals(2, setting.getVersion());
	}

	@Test
	void preConnectIsReusedOrAborted() throws Exception {
		ISecureTargetSetting setting = device("secret", 2, "secret");
		assertTrue(registry.preConnect(setting, false));
		registry.abortPreConnect(setting);
		assertTrue(registry.preConnect(setting, false));
		assertTrue(registry.createConnectionToTarget(setting, KEY, false).isConnected());
		service.stop();
		assertFalse(registry.preConnect(setting, false));
	}

	@Test
	void refusedCredentialsAreNotOfferedAgain() {
		RTASSetting server = new RTASSetting("rtas", 1);
		RTASCredentials credentials = new RTASCredentials("user", "pw");
		IRTASCredentialsProviderRegistry.INSTANCE.setCredentials(server, credentials);
		assertSame(credentials, IRTASCredentialsProviderRegistry.INSTANCE.getCredentials(new RTASSetting("rtas", 1), 1));
		assertNull(IRTASCredentialsProviderRegistry.INSTANCE.getCredentials(server, 2));
	}
}
