package com.alrarix.tools.ide.sysinfo.log.internal.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.model.DataKey;
import com.alrarix.tools.ide.target.core.model.IDataKeyList;
import com.alrarix.tools.ide.target.core.model.IRefreshIndex;
import com.alrarix.tools.ide.target.core.model.IRefreshRequest;
import com.alrarix.tools.ide.target.core.model.ITargetDataElement;
import com.alrarix.tools.ide.target.core.model.ITargetDataElementSnapshot;
import com.alrarix.tools.ide.target.core.model.ITargetElement;
import com.alrarix.tools.ide.target.core.model.ITargetRefreshRequest;
import com.alrarix.tools.ide.target.core.model.TargetDataProvider;
import com.alrarix.tools.ide.target.core.model.TargetModel;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The logging launch's samples written to a log file, and the file read back as a log target
 * whose snapshot replays them; the target is a model whose provider reports other processes at
 * each refresh.
 */
class SysinfoLogTest {

	/**
	 * A key whose data is a plain Object, which the log must leave out when it writes.
	 */
	static final DataKey OBJECT = new DataKey(DataKey.CLASS_SYSTEM, "object", "Object", "Object", true);
	static final DataKey[] ALL = { IDataKeyList.sysCPU, IDataKeyList.sysProcesses, IDataKeyList.procPid,
			IDataKeyList.procThreads, IDataKeyList.threadTid, IDataKeyList.threadExtSched, OBJECT };

	@TempDir
	Path dir;

	/** Sample n finds the processes {n+1, n+2}, each with one thread. */
	static class Provider extends TargetDataProvider {
		/**
		 * Counts finished refreshes. Refresh n reports the processes n+1 and n+2, so consecutive
		 * samples differ in their processes.
		 */
		int refreshes;

		public DataKey[] getKeys() {
			return ALL.clone();
		}

		public IStatus refresh(ITargetRefreshRequest target, IRefreshRequest[] requests, IProgressMonitor monitor) {
			for (IRefreshRequest request : requests) {
				ITargetDataElement system = request.getElement();
				IRefreshIndex index = request.getRefreshIndex();
				getElementInfo(system).setData(index, IDataKeyList.sysCPU, "x86_64", false);
				getElementInfo(system).setData(index, OBJECT, new Object(), false);
				ITargetDataElement[] processes = new ITargetDataElement[2];
				for (int i = 0; i < 2; i++) {
					int pid = refreshes + i + 1;
					processes[i] = getChildElement(system, ITargetElement.TYPE_PROC, pid, "/bin/p" + pid);
					getElementInfo(processes[i]).setData(index, IDataKeyList.procPid, pid, false);
					ITargetDataElement thread = getChildElement(processes[i], ITargetElement.TYPE_THREAD, 1, "main");
					getElementInfo(thread).setData(index, IDataKeyList.threadTid, 1, false);
					// The last byte carries the pid, so a read-back thread shows which process's
					// data it holds.
					getElementInfo(thread).setData(index, IDataKeyList.threadExtSched, new Byte[] { 0, (byte) pid }, false);
					getElementInfo(processes[i]).setData(index, IDataKeyList.procThreads, new ITargetDataElement[] { thread }, false);
				}
				getElementInfo(system).setData(index, IDataKeyList.sysProcesses, processes, false);
				notifyListeners(request);
			}
			refreshes++;
			return Status.OK_STATUS;
		}
	}

	static ITargetDataElement target() {
		// A one-slot array lets the connection proxy return the model that is created after it.
		TargetModel[] model = new TargetModel[1];
		ITargetConnection connection = (ITargetConnection) Proxy.newProxyInstance(ITargetConnection.class.getClassLoader(),
				new Class<?>[] { ITargetConnection.class }, (proxy, method, args) -> switch (method.getName()) {
				case "getName" -> "device";
				case "isConnected" -> true;
				case "getConnectionStatus" -> Status.OK_STATUS;
				case "getTargetModel" -> model[0];
				default -> null;
				});
		model[0] = new TargetModel(connection, List.of(new Provider()));
		return model[0].getSystem();
	}

	static List<String> names(ITargetDataElement[] elements) {
		return Arrays.stream(elements).map(ITargetDataElement::getName).toList();
	}

	@Test
	void twoSamplesAreLoggedAndTheLogReplaysThem() throws Exception {
		// Two samples with interval 0 are taken back to back: the first finds p1 and p2, the
		// second p2 and p3.
		SysinfoLogFile log = SysinfoLogLaunchDelegate.log(target(), ALL, null, 2, 0, new NullProgressMonitor());
		File file = dir.resolve("device." + SysinfoLogFile.EXTENSION).toFile();
		log.setAttribute(SysinfoLogFile.ATTR_TARGET_NAME, "device");
		log.write(file);

		LogConfiguration configuration = new LogConfiguration(file);
		assertEquals("device", configuration.getName());
		long start = configuration.getAttribute(SysinfoLogFile.ATTR_START_INDEX, 0L);
		long end = start + configuration.getAttribute(SysinfoLogFile.ATTR_LOG_DURATION, 0L);
		assertTrue(end > start && start > 0);

		ITargetDataElement system = new LogConnectionDelegate().createConnection(configuration, null).getTargetModel().getSystem();
		assertEquals("device", system.getName());
		// The log target's live children are those of the last sample.
		assertEquals(List.of("/bin/p2", "/bin/p3"), names(system.getChildren()));
		ITargetDataElementSnapshot snapshot = system.getTargetModel().getSnapshot(system);
		assertEquals(start, snapshot.getEarliestIndex().getTime());
		assertEquals(end, snapshot.getLatestIndex(true).getTime());
		// The file's first sample still holds the processes of the first refresh.
		assertEquals(List.of("/bin/p1", "/bin/p2"), SysinfoLogFile.children(SysinfoLogFile.children(
				SysinfoLogFile.read(file).getSamples().get(0), "element").get(0), "element").stream()
				.map(e -> e.getAttribute("name")).toList());
	}

	@Test
	void chosenProcessesAndKeysAreWrittenAndReadBack() throws Exception {
		File file = dir.resolve("all.sysinfo").toFile();
		// One sample finds p1 and p2, and the process list keeps only p2.
		SysinfoLogLaunchDelegate.log(target(), ALL, List.of("/bin/p2"), 1, 0, new NullProgressMonitor()).write(file);
		ITargetDataElement system = new LogConnection(new LogConfiguration(file)).getTargetModel().getSystem();
		assertEquals("x86_64", system.getData(IDataKeyList.sysCPU));
		// Data that cannot be written as text is left out, and reads back as null.
		assertEquals(null, system.getData(OBJECT), "no plain data");
		ITargetDataElement process = system.getChildren()[0];
		assertEquals(List.of("/bin/p2"), names(system.getChildren()));
		assertEquals(2, process.getData(IDataKeyList.procPid));
		assertArrayEquals(new Byte[] { 0, 2 }, (Byte[]) process.getChildren()[0].getData(IDataKeyList.threadExtSched));

		// without the threads key no thread is written
		SysinfoLogLaunchDelegate.log(target(), new DataKey[] { IDataKeyList.sysProcesses, IDataKeyList.procPid }, List.of(),
				1, 0, new NullProgressMonitor()).write(file);
		system = new LogConnection(new LogConfiguration(file)).getTargetModel().getSystem();
		assertEquals(null, system.getData(IDataKeyList.sysCPU));
		assertEquals(List.of("/bin/p1", "/bin/p2"), names(system.getChildren()));
		assertEquals(0, system.getChildren()[0].getChildren().length);
	}

	@Test
	void aFileThatIsNoLogIsRefused() throws Exception {
		File file = dir.resolve("other.sysinfo").toFile();
		Files.writeString(file.toPath(), "<project/>");
		LogConfiguration configuration = new LogConfiguration(file);
		// A file without the log's attributes reads back as a configuration holding only the
		// defaults.
		assertEquals(-1L, configuration.getAttribute(SysinfoLogFile.ATTR_START_INDEX, -1L));
		assertTrue(assertThrows(org.eclipse.core.runtime.CoreException.class,
				() -> new LogConnectionDelegate().createConnection(configuration, null)).getMessage().contains("no system information log"));
	}
}
