package com.alrarix.tools.ide.bbt.debug.core.internal.launch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.bbt.core.BlackBerryTabletHostConfiguration;
import com.alrarix.tools.bbt.core.deployment.BarDeployerTool;
import com.alrarix.tools.bbt.core.deployment.BarDeployerTool.DeploymentMethod;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.core.targets.ITarget;
import com.alrarix.tools.bbt.core.targets.credentials.TargetCredentials;
import com.alrarix.tools.bbt.internal.core.packaging.NativeBarPackagerTool;
import com.alrarix.tools.ide.fsys.core.FsysFileResource;
import com.alrarix.tools.ide.fsys.core.FsysFileResourceLight;
import com.alrarix.tools.ide.qde.core.IQDELaunchConfigurationConstants;
import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunch;
import com.alrarix.tools.ide.qde.debug.internal.core.QNXProcess;
import com.alrarix.tools.ide.qde.debug.internal.core.dsf.QDELaunchSessionType;
import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.model.ITargetDataElement;
import com.alrarix.tools.ide.target.core.model.ITargetModel;
import com.alrarix.tools.ide.target.core.model.ITargetRefreshRequest;
import com.alrarix.tools.ide.utils.target.IQConnDescriptor;
import com.alrarix.tools.ide.utils.target.QConnDescriptor;
import com.alrarix.tools.ide.utils.target.QConnSocket;
import com.alrarix.tools.ide.utils.target.TargetServiceCntl;
import com.alrarix.tools.ide.utils.target.TargetServiceFile;
import com.alrarix.tools.ide.utils.target.TargetServiceLaunch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.dsf.concurrent.DefaultDsfExecutor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.mi.service.IMIBackend;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.device.Device;
import standin.device.InstallerService;
import standin.device.TargetAgent;

class LauncherTest {
	/**
	 * The directory and the device are shared by all tests. Files get distinct names, and device
	 * state such as apps/app.id1 persists from one test to the next.
	 */
	@TempDir
	static File dir;
	static File device;
	static TargetAgent agent;
	static InstallerService installer;

	@BeforeAll
	static void startTheDevice() throws Exception {
		device = new File(dir, "device");
		// Port 0 lets each service pick a free port; getPort reads it back.
		agent = new TargetAgent(0);
		installer = new InstallerService(0);
		// "pw" must equal the credentials that target() hands out.
		new Device(device, "pw").start(List.of(installer, agent));
	}

	/** A proxy of the type whose methods answer from the map by name; others give null. */
	@SuppressWarnings("unchecked")
	static <T> T proxy(Class<T> type, Map<String, Object> answers) {
		// getAttribute always answers its default, so every configuration reads as empty. Unlisted
		// methods give null, which throws for primitive return types, so those must be in the map.
		return (T) Proxy.newProxyInstance(LauncherTest.class.getClassLoader(), new Class<?>[] { type },
				(self, method, args) -> method.getName().equals("getAttribute") ? args[1] : answers.get(method.getName()));
	}

	static QConnSocket agent() throws Exception {
		return new QConnSocket("127.0.0.1", agent.getPort());
	}

	/** A package of app.id1 whose entry point is native/run; each file is listed with its digest. */
	static File bar(String name, Map<String, String> files) throws Exception {
		// Package name "app" and id "id1" give the id app.id1, used by isAppRunning and by the
		// install directory apps/app.id1.
		StringBuilder manifest = new StringBuilder("Archive-Manifest-Version: 1.1\n\nPackage-Name: app\nPackage-Id: id1\n\n"
				+ "Entry-Point: app/native/run\nEntry-Point-Icon: native/icon.png\n");
		// TreeMap sorts the assets, so equal maps give the same manifest whatever their iteration
		// order. The zip entries below follow the map's own order.
		for (Map.Entry<String, String> f : new TreeMap<String, String>(files).entrySet()) {
			// SHA-512 of the UTF-8 bytes, in base64url without padding: 64 bytes give 86
			// characters.
			byte[] digest = MessageDigest.getInstance("SHA-512").digest(f.getValue().getBytes(StandardCharsets.UTF_8));
			manifest.append("\nArchive-Asset-Name: ").append(f.getKey()).append("\nArchive-Asset-SHA-512-Digest: ")
					.append(Base64.getUrlEncoder().withoutPadding().encodeToString(digest)).append('\n');
		}
		File bar = new File(dir, name);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bar))) {
			// The manifest is the first entry in the zip.
			zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
			zip.write(manifest.toString().getBytes(StandardCharsets.UTF_8));
			for (Map.Entry<String, String> f : files.entrySet()) {
				zip.putNextEntry(new ZipEntry(f.getKey()));
				zip.write(f.getValue().getBytes(StandardCharsets.UTF_8));
			}
		}
		return bar;
	}

	static String read(File file) throws Exception {
		// A missing file reads as null, which tells a deleted file apart from an empty one.
		return file.isFile() ? Files.readString(file.toPath()) : null;
	}

	/** An SDK whose deploy tool is the project's, run in a JVM of its own. */
	static IBlackBerryTabletSDKDescriptor sdk() throws Exception {
		File tools = new File(dir, "sdk");
		tools.mkdirs();
		File deploy = new File(tools, BarDeployerTool.TOOL_NAME);
		// A /bin/sh script that runs the deploy class on this test's class path. user.home points
		// into the temp directory, so the tool's per-user files stay there. A path containing a
		// single quote would break this quoting.
		Files.writeString(deploy.toPath(), "#!/bin/sh\nexec '" + System.getProperty("java.home") + "/bin/java' -Duser.home='" + dir
				+ "' -cp '" + System.getProperty("java.class.path") + "' com.alrarix.bbt.deploy.Deploy \"$@\"\n");
		deploy.setExecutable(true);
		Map<String, Object> sdkAnswers = new HashMap<String, Object>();
		IBlackBerryTabletSDKDescriptor sdk = proxy(IBlackBerryTabletSDKDescriptor.class, sdkAnswers);
		sdkAnswers.put("getToolsPath", new Path(tools.getPath()));
		// The tools need the SDK proxy itself, so they go into the map after the proxy exists; the
		// proxy reads the map on every call.
		sdkAnswers.put("getBarDeployer", new BarDeployerTool(sdk, BlackBerryTabletHostConfiguration.INSTANCE));
		sdkAnswers.put("getBarPackager", new NativeBarPackagerTool(sdk, BlackBerryTabletHostConfiguration.INSTANCE));
		return sdk;
	}

	static ITarget target() {
		// The hostname carries the installer's port after a colon.
		return proxy(ITarget.class, Map.of("getHostname", "127.0.0.1:" + installer.getPort(), "getCredentials", new TargetCredentials("pw")));
	}

	/**
	 * The deploy tool installs and launches the app held; released with signal 25 it runs, its
	 * output lands in the log the process log names, and terminating its process ends it on the
	 * device with the device's exit code.
	 */
	@Test
	void aHeldLaunchRunsOnceReleasedAndStopsWhenTerminated() throws Exception {
		IBlackBerryTabletSDKDescriptor sdk = sdk();
		ITarget target = target();
		File bar = bar("held.bar", Map.of("native/run", "#!/bin/sh\necho hello from the app\nexec sleep 60\n"));

		// With HOLD, the app is installed and launched but does not run yet.
		int pid = BarDeployerTool.parseLaunchResultForPID(sdk.getBarDeployer().deploy(bar.getPath(), null, target, null,
				List.of(DeploymentMethod.INSTALL, DeploymentMethod.LAUNCH, DeploymentMethod.HOLD), null));
		TargetServiceLaunch launchService = new TargetServiceLaunch(new QConnDescriptor("device", "127.0.0.1", agent.getPort(), false));
		launchService.setPid(pid);
		IQDELaunch launch = proxy(IQDELaunch.class, Map.of("getLaunchService", launchService, "getControlService", new TargetServiceCntl(agent())));
		// The process log path is resolved under the device's root directory.
		File log = new File(device, BBTLaunchUtils.getProcessLog(launch));
		Thread.sleep(500);
		// "" means the log exists but is empty, so nothing ran while held; null would mean it is
		// missing.
		assertEquals("", read(log));

		BBTLaunchUtils.releaseApplicationOnTarget(launch);
		// Polls for up to 50 × 100 ms = 5 s.
		for (int i = 0; i < 50 && read(log).isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals("hello from the app\n", read(log));

		BlackBerryTabletOSProcess process = new BlackBerryTabletOSProcess(null, sdk, target, new Path(bar.getPath()), "app", pid, false);
		assertFalse(process.isTerminated());
		process.terminate();
		assertTrue(process.isTerminated());
		assertFalse(sdk.getBarDeployer().isAppRunning("app.id1", target));
		// 137 = 128 + 9, the shell convention for a process ended by signal 9.
		assertEquals(137, process.exitValue());
	}

	/**
	 * A launched program that ends by itself ends the launch's process within the polling interval,
	 * with its exit code and all of its output, read from its log on the device.
	 */
	@Test
	void aProgramThatEndsByItselfEndsItsProcess() throws Exception {
		IBlackBerryTabletSDKDescriptor sdk = sdk();
		ITarget target = target();
		// The program runs for about a second, prints three lines and exits with 3.
		File bar = bar("ends.bar", Map.of("native/run", "#!/bin/sh\nsleep 1\necho one\necho two\necho three\nexit 3\n"));
		int pid = BarDeployerTool.parseLaunchResultForPID(sdk.getBarDeployer().deploy(bar.getPath(), null, target, null,
				List.of(DeploymentMethod.INSTALL, DeploymentMethod.LAUNCH), null));
		QConnDescriptor device = new QConnDescriptor("device", "127.0.0.1", agent.getPort(), false);
		TargetServiceLaunch launchService = new TargetServiceLaunch(device);
		launchService.setPid(pid);
		IQDELaunch launch = (IQDELaunch) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IQDELaunch.class },
				(self, method, args) -> method.getName().equals("getLaunchService") ? launchService : null);
		FsysFileResource log = new FsysFileResourceLight("device", BBTLaunchUtils.getProcessLog(launch)) {
			@Override
			protected IQConnDescriptor getQConnDescriptor() {
				return device;
			}
		};
		BlackBerryTabletOSProcess app = new BlackBerryTabletOSProcess(launch, sdk, target, new Path(bar.getPath()), "app", pid, true) {
			@Override
			public InputStream getInputStream() {
				try {
					return new BBTOSProcessInputStream(log);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		};

		QNXProcess process = new QNXProcess(launch, app, "app", null);
		// Polls for up to 300 × 100 ms = 30 s.
		for (int i = 0; i < 300 && !process.isTerminated(); i++) {
			Thread.sleep(100);
		}
		assertTrue(process.isTerminated());
		assertEquals(3, process.getExitValue());
		// The output must include every line, including those written before reading began.
		assertEquals("one\ntwo\nthree\n", process.getStreamsProxy().getOutputStreamMonitor().getContents());
	}

	/**
	 * A sync deletes the files the new package dropped, uploads the changed and new ones and the
	 * manifest; a changed icon needs a full install and changes nothing.
	 */
	@Test
	void syncUpdatesOnlyTheChangedFiles() throws Exception {
		File installed = new File(device, "apps/app.id1");
		// Installs v1 by unpacking it directly into the app's directory on the device, without the
		// deploy tool.
		try (ZipFile zip = new ZipFile(bar("v1.bar", Map.of("native/run", "v1", "native/old", "old", "native/icon.png", "icon")))) {
			for (ZipEntry e : java.util.Collections.list(zip.entries())) {
				File f = new File(installed, e.getName());
				f.getParentFile().mkdirs();
				Files.write(f.toPath(), zip.getInputStream(e).readAllBytes());
			}
		}
		File run = new File(dir, "run");
		File added = new File(dir, "added");
		File icon = new File(dir, "icon.png");
		Files.writeString(run.toPath(), "v2");
		Files.writeString(added.toPath(), "new");
		Files.writeString(icon.toPath(), "icon2");
		ILaunchConfigurationWorkingCopy config = proxy(ILaunchConfigurationWorkingCopy.class, Map.of());
		BBTLauncher launcher = new BBTLauncher(proxy(IQDELaunch.class, Map.of("getFileService", new TargetServiceFile(agent()))), config, null, "run", List.of());
		Field map = BBTLauncher.class.getDeclaredField("targetFileMap");
		map.setAccessible(true);
		// Maps package paths to the local files that syncFiles uploads.
		map.set(launcher, Map.of("native/run", run.getPath(), "native/added", added.getPath(), "native/icon.png", icon.getPath()));

		File iconChanged = bar("v3.bar", Map.of("native/run", "v1", "native/old", "old", "native/icon.png", "icon2"));
		// Only the icon differs, so syncFiles returns false and native/run stays v1.
		assertFalse(launcher.syncFiles(iconChanged.getPath(), new NullProgressMonitor()));
		assertEquals("v1", read(new File(installed, "native/run")));

		File v2 = bar("v2.bar", Map.of("native/run", "v2", "native/added", "new", "native/icon.png", "icon"));
		assertTrue(launcher.syncFiles(v2.getPath(), new NullProgressMonitor()));
		assertEquals("v2", read(new File(installed, "native/run")));
		assertEquals("new", read(new File(installed, "native/added")));
		// native/old is absent from v2, so it is deleted.
		assertEquals(null, read(new File(installed, "native/old")));
		try (ZipFile zip = new ZipFile(v2)) {
			assertEquals(new String(zip.getInputStream(zip.getEntry("META-INF/MANIFEST.MF")).readAllBytes(), StandardCharsets.UTF_8),
					read(new File(installed, "META-INF/MANIFEST.MF")));
		}
	}

	/** The configured pid wins; else the one process running the program, matched by file name; else -1. */
	@Test
	void attachPidIsTheConfiguredOneOrTheOnlyMatchingProcess() throws Exception {
		File program = new File(dir, "bin/hello");
		program.getParentFile().mkdirs();
		program.createNewFile();
		// Process names are full paths; matching uses the file name hello.
		ITargetDataElement[] processes = { process("/apps/app.id1/native/hello", 41), process("/usr/bin/other", 42) };
		ITargetDataElement system = proxy(ITargetDataElement.class,
				Map.of("createRefreshRequest", proxy(ITargetRefreshRequest.class, Map.of("perform", true)), "getChildren", processes));
		ITargetModel model = proxy(ITargetModel.class, Map.of("getSystem", system));
		IQDELaunch launch = proxy(IQDELaunch.class, Map.of("getTargetConnection", proxy(ITargetConnection.class, Map.of("getTargetModel", model))));
		Map<String, Object> attributes = new HashMap<String, Object>(Map.of(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, program.getPath()));
		ILaunchConfigurationWorkingCopy config = (ILaunchConfigurationWorkingCopy) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ILaunchConfigurationWorkingCopy.class }, (self, method, args) -> attributes.getOrDefault(args[0], args[1]));

		// Only pid 41 runs a file named hello.
		assertEquals(41, BBTLaunchUtils.getAttachPid(config, launch));
		// With two processes named hello, the match is ambiguous and gives -1.
		processes[1] = process("/tmp/hello", 43);
		assertEquals(-1, BBTLaunchUtils.getAttachPid(config, launch));
		// A configured pid wins, even one that matches no listed process.
		attributes.put(ICDTLaunchConfigurationConstants.ATTR_ATTACH_PROCESS_ID, 7);
		assertEquals(7, BBTLaunchUtils.getAttachPid(config, launch));
	}

	static ITargetDataElement process(String name, int pid) {
		return proxy(ITargetDataElement.class, Map.of("getName", name, "getID", pid));
	}

	/** gdb 10 and later are newer than 7.2 and get the 7.4 services, as 7.2 does; 6.x gets the older ones. */
	@Test
	void gdbVersionsCompareAsNumbers() {
		DsfSession session = DsfSession.startSession(new DefaultDsfExecutor("test"), "test");
		ILaunchConfigurationWorkingCopy config = proxy(ILaunchConfigurationWorkingCopy.class, Map.of());
		// As text, "10.2" would sort before "7.2"; as numbers, 10 > 7.
		for (String version : new String[] { "10.2", "7.2" }) {
			BBTDSFGdbDebugServiceFactory factory = new BBTDSFGdbDebugServiceFactory(version, null, QDELaunchSessionType.DEBUG);
			assertTrue(factory.createCommandControl(session, config) instanceof BBTDSFGDBControl_7_4, version);
			assertTrue(factory.createProcessesService(session) instanceof BBTDSFGDBProcesses_7_4, version);
		}
		BBTDSFGdbDebugServiceFactory old = new BBTDSFGdbDebugServiceFactory("6.8", null, QDELaunchSessionType.DEBUG);
		assertFalse(old.createCommandControl(session, config) instanceof BBTDSFGDBControl_7_4);
	}

	/** Terminating a session whose launch has no program to debug yet still ends its gdb. */
	@Test
	void terminateBeforeTheProgramStartedEndsGdb() throws Exception {
		DsfSession session = DsfSession.startSession(new DefaultDsfExecutor("test"), "test");
		// sleep plays gdb. waitFor returns true only if terminate ended it within 5 s.
		Process gdb = new ProcessBuilder("sleep", "60").start();
		IMIBackend backend = (IMIBackend) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IMIBackend.class },
				(self, method, args) -> switch (method.getName()) {
				case "getProcess" -> gdb;
				// Empty MI streams give initialize nothing to read.
				case "getMIInputStream" -> InputStream.nullInputStream();
				case "getMIOutputStream" -> OutputStream.nullOutputStream();
				case "destroy" -> {
					gdb.destroy();
					yield null;
				}
				default -> null;
				});
		session.registerService(backend, IMIBackend.class);
		BBTDSFGDBControl_7_4 control = new BBTDSFGDBControl_7_4(session, proxy(ILaunchConfigurationWorkingCopy.class, Map.of()),
				new CommandFactory(), proxy(IQDELaunch.class, Map.of()), QDELaunchSessionType.DEBUG);
		control.initialize(new RequestMonitor(ImmediateExecutor.getInstance(), null));
		CountDownLatch ended = new CountDownLatch(1);
		control.terminate(new RequestMonitor(ImmediateExecutor.getInstance(), null) {
			@Override
			protected void handleCompleted() {
				ended.countDown();
			}
		});
		assertTrue(ended.await(10, TimeUnit.SECONDS));
		assertTrue(gdb.waitFor(5, TimeUnit.SECONDS));
	}

	/** Terminating a launch that debugs over a serial port completes at once. */
	@Test
	void terminateOfASerialDebugLaunchCompletes() throws Exception {
		DsfSession session = DsfSession.startSession(new DefaultDsfExecutor("test"), "test");
		ILaunchConfigurationWorkingCopy serial = (ILaunchConfigurationWorkingCopy) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ILaunchConfigurationWorkingCopy.class },
				(self, method, args) -> !method.getName().equals("getAttribute") ? null
						: IQDELaunchConfigurationConstants.ATTR_DEBUG_SERIAL_PORT.equals(args[0]) ? "/dev/ser1" : args[1]);
		BBTDSFGDBControl_7_4 control = new BBTDSFGDBControl_7_4(session, serial, new CommandFactory(),
				proxy(IQDELaunch.class, Map.of()), QDELaunchSessionType.DEBUG);
		CountDownLatch ended = new CountDownLatch(1);
		control.terminate(new RequestMonitor(ImmediateExecutor.getInstance(), null) {
			@Override
			protected void handleCompleted() {
				ended.countDown();
			}
		});
		assertTrue(ended.await(10, TimeUnit.SECONDS));
	}

	/** The process output stream fills a buffer from the offset it is given, as wrapping readers ask. */
	@Test
	void theProcessOutputStreamReadsAtAnOffset() throws Exception {
		File out = new File(device, "tmp/offset.log");
		out.getParentFile().mkdirs();
		Files.writeString(out.toPath(), "abc");
		QConnDescriptor address = new QConnDescriptor("device", "127.0.0.1", agent.getPort(), false);
		FsysFileResource log = new FsysFileResourceLight("device", "/tmp/offset.log") {
			@Override
			protected IQConnDescriptor getQConnDescriptor() {
				return address;
			}
		};
		BBTOSProcessInputStream in = new BBTOSProcessInputStream(log);
		try {
			byte[] b = new byte[5];
			// Offset 2 and length 3 into a 5-byte buffer: bytes 2 to 4 get "abc" and bytes 0 and 1
			// stay 0.
			assertEquals(3, in.read(b, 2, 3));
			assertEquals("abc", new String(b, 2, 3, StandardCharsets.US_ASCII));
		} finally {
			in.close();
		}
	}
}
