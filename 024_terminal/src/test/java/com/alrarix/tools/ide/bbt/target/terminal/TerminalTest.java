package com.alrarix.tools.ide.bbt.target.terminal;

import testing.BundlePlatform;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.device.Device;
import standin.device.SecureConnectionService;
import standin.device.SshService;
import standin.device.TargetAgent;

/**
 * The SSH terminal of a device target in a running platform, against the device stand-in: the
 * target connects (pushing its key), the action picks the device connector and the connector logs
 * in with the key to the device's shell.
 */
class TerminalTest {

	@Test
	void terminalOpensAShellOnTheDevice(@TempDir Path dir) throws Throwable {
		TargetAgent agent = new TargetAgent(0);
		SshService ssh = new SshService(0);
		// The secure connection service sits on fixed port 4455, while the agent and SSH ports are
		// read back. The device password matches the one the steps give createTarget.
		new Device(dir.resolve("device").toFile(), "secret").start(List.of(new SecureConnectionService(4455), agent, ssh));
		try {
			BundlePlatform.start(dir, TerminalTest.class, Files.readString(Path.of("META-INF/MANIFEST.MF")), Files.readString(Path.of("plugin.xml")));
			// The key path lies in the temp folder, and both read-back ports go to the steps.
			BundlePlatform.run(TerminalSteps.class, "terminalOpensShell", dir.resolve("bbt_id_rsa").toString(), agent.getPort(), ssh.getPort());
		} finally {
			// The platform stops before the device services close.
			BundlePlatform.stop();
			agent.close();
			ssh.close();
		}
	}
}
