package com.alrarix.tools.ide.target.qconn.internal.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.ITargetConnectionDelegate;
import com.alrarix.tools.ide.target.core.TargetCorePlugin;
import com.alrarix.tools.ide.target.core.model.DataKey;
import com.alrarix.tools.ide.target.core.model.IDataKeyList;
import com.alrarix.tools.ide.target.core.model.ITargetDataElement;
import com.alrarix.tools.ide.target.core.model.SystemHelper;
import com.alrarix.tools.ide.target.core.model.ThreadHelper;
import com.alrarix.tools.ide.target.qconn.core.IQconnTargetConfigurationConstants;
import com.alrarix.tools.ide.utils.target.IQConnDescriptor;
import com.alrarix.tools.ide.utils.target.TargetProcess;
import com.alrarix.tools.ide.utils.target.TargetServiceLaunch;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryStrategy;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.device.Device;
import standin.device.TargetAgent;

/**
 * A target-agent target's configuration and connection, from its saved attributes to a refreshed
 * model, against the device stand-in's target agent; the connection type and data provider come
 * from the plug-ins' plugin.xml.
 */
class QconnTargetLifecycleTest {

	/**
	 * One folder shared by all tests. Each target gets a subfolder named after it.
	 */
	@TempDir
	static Path dir;
	static TargetAgent agent;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port.
		agent = new TargetAgent(0);
		new Device(dir.resolve("device").toFile(), "pw").start(List.of(agent));
		Object token = new Object();
		// A registry built only from the two plugin.xml files, so getType finds the delegate and
		// data provider without a running platform.
		IExtensionRegistry registry = RegistryFactory.createRegistry(new RegistryStrategy(null, null), token, null);
		contribute(registry, token, "com.alrarix.tools.ide.target.core", "../041_core/plugin.xml");
		contribute(registry, token, "com.alrarix.tools.ide.target.qconn.core", "plugin.xml");
		// Set before the plug-in is made, so registry lookups see these contributions.
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
		// getType and statusChanged reach the registry through TargetCorePlugin.getDefault.
		new TargetCorePlugin();
	}

	private static void contribute(IExtensionRegistry registry, Object token, String id, String file) throws Exception {
		try (InputStream in = new FileInputStream(file)) {
			registry.addContribution(in, ContributorFactorySimple.createContributor(id), false, id, null, token);
		}
	}

	@AfterAll
	static void stop() throws Exception {
		agent.close();
	}

	/** A target project in a folder of its own: the descriptor reads only its name and location. */
	private static IProject project(String name) {
		org.eclipse.core.runtime.IPath location = org.eclipse.core.runtime.Path.fromOSString(dir.toString());
		// Every other method returns null. getFile is among them, so save skips the workspace
		// refresh.
		return (IProject) Proxy.newProxyInstance(IProject.class.getClassLoader(), new Class<?>[] { IProject.class },
				(proxy, method, args) -> method.getName().equals("getName") ? name
						: method.getName().equals("getLocation") ? location.append(name) : null);
	}

	private static QconnTargetConfiguration target(String name, int port) throws Exception {
		// The folder must exist before save can write the file.
		dir.resolve(name).toFile().mkdirs();
		QconnTargetConfigurationWorkingCopy copy = new QconnTargetConfigurationWorkingCopy(
				new QconnTargetDescriptor().init(project(name)), name);
		copy.setAttribute(IQconnTargetConfigurationConstants.HOSTNAME, "127.0.0.1");
		copy.setAttribute(IQconnTargetConfigurationConstants.PORT, Integer.toString(port));
		assertTrue(copy.save().isOK());
		// A second descriptor rereads the file, so the attributes come back only if save wrote
		// them.
		return new QconnTargetConfiguration().init(new QconnTargetDescriptor().init(project(name)), name);
	}

	@Test
	void savedTargetConnectsAndItsModelRefreshes() throws Exception {
		QconnTargetConfiguration configuration = target("device", agent.getPort());
		assertEquals("127.0.0.1", configuration.getAttribute(IQconnTargetConfigurationConstants.HOSTNAME, null));
		ITargetConnectionDelegate delegate = configuration.getType().getDelegate();
		ITargetConnection connection = delegate.createConnection(configuration, null);
		// A new connection has no thread yet.
		assertSame(ITargetConnection.NOT_CONNECTED, connection.getConnectionStatus());

		// Waits up to 10 s for the first attempt to settle.
		delegate.connect(connection, null, 10000, true);
		assertTrue(connection.isConnected(), connection.getConnectionStatus().getMessage());
		IQConnDescriptor address = (IQConnDescriptor) delegate.createConnectionObject(connection);
		assertEquals(agent.getPort(), address.getPort());

		// A running process gives a known pid to look for in the process list.
		TargetServiceLaunch launch = new TargetServiceLaunch(address);
		launch.setCommand("/bin/sleep", "sleep 30");
		TargetProcess process = new TargetProcess(launch);
		try {
			ITargetDataElement system = connection.getTargetModel().getSystem();
			assertTrue(system.createRefreshRequest(new DataKey[] { IDataKeyList.sysCPU, IDataKeyList.sysProcesses }).perform(10000));
			assertEquals(0, system.getFailedRefreshKeys().length, Arrays.toString(system.getFailedRefreshKeys()));
			assertFalse(SystemHelper.getCPU(system).isEmpty());
			ITargetDataElement sleep = Arrays.stream(system.getChildren()).filter(p -> p.getID() == process.getPid())
					.findFirst().orElseThrow();
			assertEquals("/bin/sleep", sleep.getName());
			// Its threads were fetched along with the process list.
			ITargetDataElement thread = sleep.getChildren()[0];
			assertTrue(ThreadHelper.getTid(thread) > 0);
			// The sleep process's thread reports partition 0.
			assertEquals((byte) 0, ((Byte[]) thread.getData(IDataKeyList.threadExtSched))[0]);
		} finally {
			process.destroy();
		}

		delegate.disconnect(connection);
		assertSame(ITargetConnection.NOT_CONNECTED, connection.getConnectionStatus());
		ITargetDataElement system = connection.getTargetModel().getSystem();
		// Once the connection is down, the same refresh fails its key.
		system.createRefreshRequest(new DataKey[] { IDataKeyList.sysProcesses }).run(null);
		assertEquals(List.of(IDataKeyList.sysProcesses), Arrays.asList(system.getFailedRefreshKeys()));
	}

	@Test
	void targetWithNoAgentFailsToConnect() throws Exception {
		int port;
		// The port was bound and then closed, so nothing listens on it and connecting is refused.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		QconnTargetConfiguration configuration = target("gone", port);
		ITargetConnectionDelegate delegate = configuration.getType().getDelegate();
		ITargetConnection connection = delegate.createConnection(configuration, null);

		delegate.connect(connection, null, 10000, true);
		assertFalse(connection.isConnected());
		// A first connection that fails ends with ERROR and is not retried.
		assertEquals(IStatus.ERROR, delegate.getConnectionStatus(connection).getSeverity());
		assertTrue(connection.getConnectionStatus().getMessage().contains("Cannot reach the target agent"));
	}

	@Test
	void disconnectWhileConnectingEndsNotConnected() throws Exception {
		// Accepts but never answers, so the thread blocks in its first read.
		try (ServerSocket silent = new ServerSocket(0)) {
			QconnTargetConfiguration configuration = target("silent", silent.getLocalPort());
			ITargetConnectionDelegate delegate = configuration.getType().getDelegate();
			ITargetConnection connection = delegate.createConnection(configuration, null);
			// Timeout 0 with no wait returns at once.
			delegate.connect(connection, null, 0, false);
			// accept waits up to 10 s for the thread to connect.
			silent.setSoTimeout(10000);
			try (Socket accepted = silent.accept()) {
				// the thread now waits for the agent's answer
				Thread.sleep(300);
				// Closing the socket ends the blocked read, and stopping turns that into
				// NOT_CONNECTED, not an error.
				delegate.disconnect(connection);
				((QconnTargetConnection) connection).thread.join(10000);
			}
			assertSame(ITargetConnection.NOT_CONNECTED, connection.getConnectionStatus());
		}
	}
}
