package com.alrarix.tools.ide.apsinfo.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.ide.apsinfo.core.data.APSBankruptcyInfo;
import com.alrarix.tools.ide.apsinfo.core.data.APSPartitionChildren;
import com.alrarix.tools.ide.apsinfo.core.data.APSPartitionHelper;
import com.alrarix.tools.ide.apsinfo.core.data.APSPartitionInfo;
import com.alrarix.tools.ide.apsinfo.core.data.APSPartitionStats;
import com.alrarix.tools.ide.apsinfo.core.data.APSSystemHelper;
import com.alrarix.tools.ide.apsinfo.core.data.APSThread;
import com.alrarix.tools.ide.apsinfo.core.data.TargetServiceApsInfo;
import com.alrarix.tools.ide.target.core.ITargetConfiguration;
import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.ITargetConnectionType;
import com.alrarix.tools.ide.target.core.TargetCorePlugin;
import com.alrarix.tools.ide.target.core.model.DataKey;
import com.alrarix.tools.ide.target.core.model.IDataKeyList;
import com.alrarix.tools.ide.target.core.model.ITargetDataElement;
import com.alrarix.tools.ide.target.core.model.TargetModel;
import com.alrarix.tools.ide.target.qconn.core.IQconnTargetConfigurationConstants;
import com.alrarix.tools.ide.target.qconn.internal.core.QconnTargetConfiguration;
import com.alrarix.tools.ide.target.qconn.internal.core.QconnTargetConfigurationWorkingCopy;
import com.alrarix.tools.ide.target.qconn.internal.core.QconnTargetDescriptor;
import com.alrarix.tools.ide.utils.target.IQConnDescriptor;
import com.alrarix.tools.ide.utils.target.TargetProcess;
import com.alrarix.tools.ide.utils.target.TargetServiceLaunch;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryStrategy;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.device.Device;
import standin.device.TargetAgent;

/**
 * The APS data provider, registered by plugin.xml for target-agent targets, reads the scheduler
 * state of the device stand-in's target agent into a target's model.
 */
class ApsInfoDataProviderTest {

	/**
	 * Same order as the view's keys. The processes come first because the partition children are
	 * read from them.
	 */
	static final DataKey[] KEYS = { IDataKeyList.sysProcesses, IAPSKeyList.apsSystemInfo, IAPSKeyList.apsSystemStats,
			IAPSKeyList.apsBankruptcyInfo, IAPSKeyList.apsPartitionInfo, IAPSKeyList.apsPartitionStats,
			IAPSKeyList.apsPartitionChildren };

	/**
	 * Static, so one directory serves the device and the project for every test in the class.
	 */
	@TempDir
	static Path dir;
	static TargetAgent agent;
	static ITargetConnection connection;
	static IQConnDescriptor address;

	@BeforeAll
	static void start() throws Exception {
		// The agent's real port is read back with getPort for the target configuration.
		agent = new TargetAgent(0);
		new Device(dir.resolve("device").toFile(), "pw").start(List.of(agent));
		Object token = new Object();
		// The same token must be passed to addContribution, or the registry refuses the
		// contribution.
		IExtensionRegistry registry = RegistryFactory.createRegistry(new RegistryStrategy(null, null), token, null);
		// The paths are relative to the working directory, so the tests must run from this
		// module's directory.
		contribute(registry, token, "com.alrarix.tools.ide.target.core", "../041_core/plugin.xml");
		contribute(registry, token, "com.alrarix.tools.ide.target.qconn.core", "../043_core/plugin.xml");
		contribute(registry, token, "com.alrarix.tools.ide.apsinfo.core", "plugin.xml");
		// From here on RegistryFactory hands out this registry, with the three contributions
		// above.
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
		new TargetCorePlugin();

		// The project's location must exist before the working copy saves into it.
		dir.resolve("device-target").toFile().mkdirs();
		// Only getName and getLocation are answered. Any other method gets null, which throws
		// NullPointerException for a primitive return type.
		IProject project = (IProject) Proxy.newProxyInstance(IProject.class.getClassLoader(), new Class<?>[] { IProject.class },
				(proxy, method, args) -> method.getName().equals("getName") ? "device-target"
						: method.getName().equals("getLocation") ? org.eclipse.core.runtime.Path.fromOSString(dir.resolve("device-target").toString()) : null);
		// The saved working copy is read back by a fresh configuration of the same name.
		QconnTargetConfigurationWorkingCopy copy = new QconnTargetConfigurationWorkingCopy(new QconnTargetDescriptor().init(project), "device-target");
		copy.setAttribute(IQconnTargetConfigurationConstants.HOSTNAME, "127.0.0.1");
		copy.setAttribute(IQconnTargetConfigurationConstants.PORT, Integer.toString(agent.getPort()));
		copy.save();
		QconnTargetConfiguration configuration = new QconnTargetConfiguration().init(new QconnTargetDescriptor().init(project), "device-target");
		connection = configuration.getType().getDelegate().createConnection(configuration, null);
		configuration.getType().getDelegate().connect(connection, null, 10000, true);
		address = (IQConnDescriptor) configuration.getType().getDelegate().createConnectionObject(connection);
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

	@Test
	void createdPartitionIsReadBackWithBudgetsStatsAndThreads() throws Exception {
		TargetServiceApsInfo service = new TargetServiceApsInfo(address);
		// Apps takes 30% of the budget, which leaves System 70% (checked below). A critical budget
		// of "5" reads back as 5_000_000.
		assertEquals("SUCCESS", service.createPartition("Apps", "30", "5", "0"));
		TargetServiceLaunch launch = new TargetServiceLaunch(address);
		// The sleeping process keeps a live pid on the target, so it shows among System's children
		// during the refresh.
		launch.setCommand("/bin/sleep", "sleep 30");
		TargetProcess process = new TargetProcess(launch);
		try {
			ITargetDataElement system = connection.getTargetModel().getSystem();
			assertTrue(system.createRefreshRequest(KEYS).perform(10000));
			// On failure the message lists the keys that failed.
			assertEquals(0, system.getFailedRefreshKeys().length, Arrays.toString(system.getFailedRefreshKeys()));

			APSPartitionInfo[] info = (APSPartitionInfo[]) system.getData(IAPSKeyList.apsPartitionInfo);
			// Index 0 is System and index 1 is the partition created above.
			assertEquals(2, info.length);
			assertEquals("Apps", APSPartitionHelper.getName(info[1]));
			assertEquals(70, APSPartitionHelper.getBudgetPercent(info[0]));
			assertEquals(30, APSPartitionHelper.getBudgetPercent(info[1]));
			assertEquals("System", APSPartitionHelper.getParentName(info[1]));
			assertEquals(5_000_000, APSPartitionHelper.getCriticalBudget(info[1]));
			APSPartitionStats[] stats = (APSPartitionStats[]) system.getData(IAPSKeyList.apsPartitionStats);
			assertEquals("Apps", APSPartitionHelper.getName(stats[1]));
			assertEquals(1_000_000, APSPartitionHelper.getCycles(stats[1]));
			assertEquals(0, APSSystemHelper.getNumBankruptcies((APSBankruptcyInfo) system.getData(IAPSKeyList.apsBankruptcyInfo)));

			APSPartitionChildren[] children = (APSPartitionChildren[]) system.getData(IAPSKeyList.apsPartitionChildren);
			assertEquals(2, children.length);
			// The launched process runs in System, so Apps has no children.
			assertEquals(0, children[1].getChildren().length);
			assertTrue(Arrays.stream(children[0].getChildren()).anyMatch(p -> p.getID() == process.getPid()
					&& ((APSThread) p.getChildren()[0]).getFlags() == 0));

			// 80 exceeds the 70% still held by System, so the reply is an error string, not an
			// exception.
			String refused = service.createPartition("Big", "80", "0", "0");
			assertEquals("ERROR budget exceeds the 70% of System", refused);
		} finally {
			// Runs even when an assertion fails, so the process and the service connection do not
			// outlive the test.
			process.destroy();
			service.dispose();
		}
	}

	@Test
	void partitionKeysNeedTheParametersAndChildrenStayOutOfSnapshots() throws Exception {
		// This model has only the APS provider, so sysProcesses is not among its keys.
		TargetModel model = new TargetModel(connection, List.of(new ApsInfoDataProvider()));
		// Without apsSystemInfo in the request, the partition keys stay null, yet perform still
		// returns true.
		assertTrue(model.createRefreshRequest(new DataKey[] { IAPSKeyList.apsPartitionInfo, IAPSKeyList.apsPartitionChildren }).perform(10000));
		assertNull(model.getData(IAPSKeyList.apsPartitionInfo));
		assertNull(model.getData(IAPSKeyList.apsPartitionChildren));

		assertTrue(model.createRefreshRequest(new DataKey[] { IAPSKeyList.apsSystemInfo, IAPSKeyList.apsPartitionInfo,
				IAPSKeyList.apsPartitionChildren }).perform(10000));
		assertNotNull(model.getData(IAPSKeyList.apsPartitionChildren));
		// The snapshot copies the partition info but leaves out the children.
		ITargetDataElement snapshot = model.getSnapshot(model);
		assertNotNull(snapshot.getData(IAPSKeyList.apsPartitionInfo));
		assertNull(snapshot.getData(IAPSKeyList.apsPartitionChildren));
	}

	@Test
	void targetOfAnotherConnectionTypeFailsTheKeys() {
		// Only matchesType is answered (false); every other method returns null.
		ITargetConnectionType type = proxy(ITargetConnectionType.class, method -> method.equals("matchesType") ? false : null);
		ITargetConfiguration configuration = proxy(ITargetConfiguration.class, method -> type);
		// Every method other than getName and isConnected returns the configuration, which covers
		// getTargetConfiguration.
		ITargetConnection other = proxy(ITargetConnection.class, method -> method.equals("getName") ? "other"
				: method.equals("isConnected") ? true : configuration);
		TargetModel model = new TargetModel(other, List.of(new ApsInfoDataProvider()));
		// Run with a monitor rather than perform. The failure is read from getFailedRefreshKeys,
		// not from a return value.
		model.createRefreshRequest(new DataKey[] { IAPSKeyList.apsSystemInfo }).run(new NullProgressMonitor());
		assertArrayEquals(new DataKey[] { IAPSKeyList.apsSystemInfo }, model.getFailedRefreshKeys());
	}

	/**
	 * Answers by method name only. A null answer for a primitive return type throws
	 * NullPointerException.
	 */
	private static <T> T proxy(Class<T> type, Function<String, Object> answer) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> answer.apply(method.getName())));
	}
}
