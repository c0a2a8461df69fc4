package com.alrarix.tools.bbt.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.bbt.qconndoor.IConnectionRegistry;
import com.alrarix.tools.bbt.qconndoor.logging.ILog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.device.Device;
import standin.device.SecureConnectionService;

/**
 * Connect against the device stand-in on the tool's fixed port (on 127.0.0.2, beside any device
 * running on 127.0.0.1): it keeps the connection alive until the device goes.
 */
class ConnectTest {

	/**
	 * Connect.main returns only when the keep-alive loop ends; the listener stops the service
	 * after the first keep-alive response, which ends it.
	 */
	@Test
	void connectsAndKeepsAlive(@TempDir File dir) throws Exception {
		File key = new File(dir, "id_rsa.pub");
		// Connect installs this key on the device; the assertion on authorized_keys reads it back
		// unchanged.
		Files.writeString(key.toPath(), "ssh-rsa AAAA test");
		SecureConnectionService service = new SecureConnectionService("127.0.0.2", 4455);
		new Device(new File(dir, "device"), "secret").start(List.of(service));
		AtomicInteger keepAlives = new AtomicInteger();
		ILog.INSTANCE.addLoggingListener((level, message) -> {
			// Incrementing before comparing with 1 stops the service only once, even if more
			// responses arrive.
			if (message.endsWith("Keep alive response received.") && keepAlives.incrementAndGet() == 1) {
				try {
					service.stop();
				} catch (Exception e) {
					// The listener cannot throw checked exceptions, so the failure to stop is
					// wrapped.
					throw new IllegalStateException(e);
				}
			}
		});

		Connect.main(new String[] { "127.0.0.2", "-password", "secret", "-sshPublicKey", key.getPath() });

		assertTrue(keepAlives.get() >= 1);
		assertEquals("ssh-rsa AAAA test", Files.readString(new File(dir, "device/.ssh/authorized_keys").toPath()));
		assertFalse(IConnectionRegistry.INSTANCE.getTargetConnections().isEmpty());
		// The registry still holds the connection after it ended, with the fixed port given to the
		// service.
		assertEquals(4455, IConnectionRegistry.INSTANCE.getTargetConnections().iterator().next().getSettings().getPort());
	}
}
