package com.alrarix.tools.ide.utils.target;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.device.Device;
import standin.device.TargetAgent;

/** Drives the target-agent client against the device stand-in. */
class TargetAgentClientTest {

	/**
	 * The tests share this one directory as the device root, so each test works under its own path
	 * below "apps".
	 */
	@TempDir
	static Path dir;
	static TargetAgent agent;
	static QConnDescriptor target;

	@BeforeAll
	static void startDevice() throws Exception {
		// The agent's port is not fixed here; it is read back with getPort() wherever a connection
		// is made.
		agent = new TargetAgent(0);
		// The device is rooted at the temporary directory: a device path such as "/apps/up/a.bin"
		// is the file dir/apps/up/a.bin.
		new Device(dir.toFile(), "pw").start(List.of(agent));
		// The launch services connect through this descriptor; the file service opens its own
		// socket in files().
		target = new QConnDescriptor("device", "127.0.0.1", agent.getPort(), false);
	}

	@AfterAll
	static void stopDevice() throws IOException {
		agent.close();
	}

	/**
	 * Every call opens a new connection to the agent.
	 */
	private static TargetServiceFile files() throws IOException {
		return new TargetServiceFile(new QConnSocket("127.0.0.1", agent.getPort()));
	}

	private static String readAll(InputStream in) throws IOException {
		// The stream is closed even when reading fails.
		try (in) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void listsAndReadsAFolder() throws IOException {
		Path metaInf = Files.createDirectories(dir.resolve("apps/app.a/META-INF"));
		Files.writeString(metaInf.resolve("MANIFEST.MF"), "Package-Name: app\n");
		Files.writeString(metaInf.resolve("MANIFEST_en_US.bbr"), "x");
		TargetServiceFile fs = files();
		// A folder opened for reading yields its entry names, one per line, in the order asserted
		// below.
		String listing = readAll(new TargetFileInputStream(fs.open("/apps/app.a/META-INF", 1)));
		assertEquals(Arrays.asList("MANIFEST.MF", "MANIFEST_en_US.bbr"), Arrays.asList(listing.split("\n")));
		assertEquals("Package-Name: app\n",
				readAll(new TargetFileInputStream(fs.open("/apps/app.a/META-INF/MANIFEST.MF", 1))));
	}

	@Test
	void writesAndDeletesAFile() throws IOException {
		TargetServiceFile fs = files();
		fs.mkdir("/apps/up", 0755);
		// The mask 0xf000 keeps the POSIX file-type bits, and 0x4000 among them marks a directory.
		assertEquals(0x4000, fs.stat("/apps/up").mode & 0xf000);
		// The seeded Random makes the data repeatable. The two writes of 100_000 and 50_000 bytes
		// must join into one 150_000-byte file.
		byte[] data = new byte[150_000];
		new Random(1).nextBytes(data);
		TargetServiceFile.TargetFileDescriptor fd = fs.creat("/apps/up/a.bin", 0644);
		fs.write(fd, data, 0, 100_000);
		fs.write(fd, data, 100_000, 50_000);
		fd.close();
		assertArrayEquals(data, Files.readAllBytes(dir.resolve("apps/up/a.bin")));
		try (InputStream in = new TargetFileInputStream(fs.open("/apps/up/a.bin", 1))) {
			assertArrayEquals(data, in.readAllBytes());
		}
		fs.rm("/apps/up/a.bin");
		assertFalse(Files.exists(dir.resolve("apps/up/a.bin")));
		// a refused request fails alone: the connection serves the next one
		assertThrows(QConnException.class, () -> fs.open("/apps/up/a.bin", 1));
		assertThrows(QConnException.class, () -> fs.rm("/apps/up/a.bin"));
		// A path that climbs above the root is refused.
		assertThrows(QConnException.class, () -> fs.open("/../outside", 1));
		// The folder can be removed only after the file inside it is gone.
		fs.rm("/apps/up");
	}

	@Test
	void launchesACommandAndReadsItsOutputAndTheLog() throws Exception {
		TargetServiceLaunch launch = new TargetServiceLaunch(target);
		launch.setPTY(null);
		launch.setCommand("/bin/sh", "/bin/sh -c 'echo hello; exit 3'");
		TargetProcess process = new TargetProcess(launch);
		assertTrue(process.getPid() > 0);
		assertEquals("hello\n", readAll(process.getInputStream()));
		assertEquals(3, process.waitFor());

		TargetServiceLaunch log = new TargetServiceLaunch(target);
		log.setCommand("/bin/slog2info", "/bin/slog2info");
		String lines = readAll(new TargetProcess(log).getInputStream());
		// The system log must hold a timestamped line (month, day, time with milliseconds)
		// reporting that the pid launched above exited with 3.
		assertTrue(lines.matches("(?s).*\\w{3} \\d{1,2} \\d{1,2}:\\d{2}:\\d{2}\\.\\d{3}\\s+\\S+\\.\\d+\\s+\\S+\\s+\\d+\\s+\\d+\\s+"
				+ "pid " + process.getPid() + " exited with 3\n.*"), lines);
	}

	@Test
	void listsSignalsAndRefusesProcesses() throws Exception {
		TargetServiceLaunch launch = new TargetServiceLaunch(target);
		launch.setCommand("sleep", "sleep 30");
		TargetProcess process = new TargetProcess(launch);
		// Sysinfo and cntl reuse the launch's connection.
		TargetServiceSysInfo sysInfo = new TargetServiceSysInfo(launch.getQConnSocket());
		// Only checks that listing the processes does not fail.
		sysInfo.getProcessesInfo();
		assertTrue(sysInfo.getProcessEnv(process.getPid()).contains("PATH="));
		TargetServiceCntl cntl = new TargetServiceCntl(launch.getQConnSocket());
		cntl.kill(process.getPid(), 9);
		// A process killed by signal 9 reports 128 + 9 = 137.
		assertEquals(128 + 9, process.waitFor());
		// Killing a process that has already ended is refused.
		assertThrows(QConnException.class, () -> cntl.kill(process.getPid(), 9));

		TargetServiceLaunch missing = new TargetServiceLaunch(target);
		missing.setCommand("/no/such/program", "/no/such/program");
		assertThrows(QConnException.class, () -> new TargetProcess(missing));
		// An unknown service name is refused when the binary is created.
		assertThrows(QConnException.class, () -> new TargetBinary(target, "nosuchservice"));
	}
}
