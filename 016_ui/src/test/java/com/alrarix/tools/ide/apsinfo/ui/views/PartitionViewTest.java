package com.alrarix.tools.ide.apsinfo.ui.views;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.ide.apsinfo.core.data.APSElement;
import com.alrarix.tools.ide.apsinfo.core.data.APSThread;
import com.alrarix.tools.ide.apsinfo.core.data.TargetServiceApsInfo;
import com.alrarix.tools.ide.apsinfo.ui.actions.ClearThreadCritical;
import com.alrarix.tools.ide.apsinfo.ui.actions.MarkThreadCritical;
import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.TargetCorePlugin;
import com.alrarix.tools.ide.target.core.model.ITargetDataElement;
import com.alrarix.tools.ide.target.qconn.core.IQconnTargetConfigurationConstants;
import com.alrarix.tools.ide.target.qconn.internal.core.QconnTargetConfiguration;
import com.alrarix.tools.ide.target.qconn.internal.core.QconnTargetConfigurationWorkingCopy;
import com.alrarix.tools.ide.target.qconn.internal.core.QconnTargetDescriptor;
import com.alrarix.tools.ide.utils.target.IQConnDescriptor;
import com.alrarix.tools.ide.utils.target.TargetProcess;
import com.alrarix.tools.ide.utils.target.TargetServiceLaunch;
import com.alrarix.tools.utils.ui.chart.plotter.ChartPlotter;
import com.alrarix.tools.utils.ui.chart.plotter.Plot;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryStrategy;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.device.Device;
import standin.device.TargetAgent;

/**
 * The partitions view's tree and charts, and the thread actions on its threads, against the
 * device stand-in's target agent with one partition created beside the system's.
 */
class PartitionViewTest {

	@TempDir
	static Path dir;
	static TargetAgent agent;
	static ITargetConnection connection;
	static TargetProcess process;

	@BeforeAll
	static void start() throws Exception {
		agent = new TargetAgent(0);
		// The device and the project share one directory.
		new Device(dir.toFile(), "pw").start(List.of(agent));
		Object token = new Object();
		IExtensionRegistry registry = RegistryFactory.createRegistry(new RegistryStrategy(null, null), token, null);
		// Module-relative paths, so the tests must run from this module's directory.
		String[][] plugins = { { "com.alrarix.tools.ide.target.core", "../041_core/plugin.xml" },
				{ "com.alrarix.tools.ide.target.qconn.core", "../043_core/plugin.xml" },
				{ "com.alrarix.tools.ide.apsinfo.core", "../015_core/plugin.xml" } };
		for (String[] plugin : plugins) {
			try (InputStream in = new FileInputStream(plugin[1])) {
				registry.addContribution(in, ContributorFactorySimple.createContributor(plugin[0]), false, plugin[0], null, token);
			}
		}
		// From here on RegistryFactory hands out this registry with the three contributions.
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
		new TargetCorePlugin();
		// Only getName and getLocation are answered. Other methods get null, which fails for a
		// primitive return type.
		IProject project = (IProject) Proxy.newProxyInstance(IProject.class.getClassLoader(), new Class<?>[] { IProject.class },
				(proxy, method, args) -> method.getName().equals("getName") ? "t"
						: method.getName().equals("getLocation") ? org.eclipse.core.runtime.Path.fromOSString(dir.toString()) : null);
		QconnTargetConfigurationWorkingCopy copy = new QconnTargetConfigurationWorkingCopy(new QconnTargetDescriptor().init(project), "t");
		copy.setAttribute(IQconnTargetConfigurationConstants.HOSTNAME, "127.0.0.1");
		copy.setAttribute(IQconnTargetConfigurationConstants.PORT, Integer.toString(agent.getPort()));
		copy.save();
		QconnTargetConfiguration configuration = new QconnTargetConfiguration().init(new QconnTargetDescriptor().init(project), "t");
		connection = configuration.getType().getDelegate().createConnection(configuration, null);
		configuration.getType().getDelegate().connect(connection, null, 10000, true);
		IQConnDescriptor address = (IQConnDescriptor) configuration.getType().getDelegate().createConnectionObject(connection);
		TargetServiceLaunch launch = new TargetServiceLaunch(address);
		// The process lives 30 seconds, so the tests must find its thread within that time.
		launch.setCommand("/bin/sleep", "sleep 30");
		process = new TargetProcess(launch);
		// Every test sees this partition beside System: 30% for Apps, 70% left to System.
		assertEquals("SUCCESS", new TargetServiceApsInfo(address).createPartition("Apps", "30", "5", "0"));
	}

	@AfterAll
	static void stop() throws Exception {
		// The process goes before the agent that launched it.
		process.destroy();
		agent.close();
	}

	/**
	 * Refreshes with the view's own keys and fails on any key that did not refresh.
	 */
	private static ITargetDataElement refreshed() {
		ITargetDataElement system = connection.getTargetModel().getSystem();
		assertTrue(system.createRefreshRequest(PartitionView.KEYS).perform(10000));
		assertArrayEquals(new Object[0], system.getFailedRefreshKeys());
		return system;
	}

	private static APSThread thread(PartitionView.Content content, ITargetDataElement system) {
		// The first partition (System) holds the launched process. Its first thread is the one
		// acted on.
		for (Object process : content.getChildren(content.getChildren(system)[0])) {
			if (((APSElement) process).getID() == PartitionViewTest.process.getPid()) {
				return (APSThread) content.getChildren(process)[0];
			}
		}
		throw new AssertionError("no thread of " + process.getPid());
	}

	@Test
	void threadActionsMarkAndClearTheThreadCritical() {
		// Content needs no controls, so the view is never given a part control.
		PartitionView.Content content = new PartitionView().new Content();
		MarkThreadCritical mark = new MarkThreadCritical();
		mark.selectionChanged(null, new StructuredSelection(thread(content, refreshed())));
		mark.run(null);
		// The flags are read from a new refresh, after the action has acted on the target.
		APSThread thread = thread(content, refreshed());
		assertEquals(1, thread.getFlags());

		ClearThreadCritical clear = new ClearThreadCritical();
		clear.selectionChanged(null, new StructuredSelection(thread));
		clear.run(null);
		assertEquals(0, thread(content, refreshed()).getFlags());
	}

	@Test
	void viewListsThePartitionsWithBudgetsAndChartsThem() {
		ITargetDataElement system = refreshed();
		PartitionView view = new PartitionView();
		PartitionView.Content content = view.new Content();
		PartitionView.Labels labels = view.new Labels();
		// Content and labels come from the same view and share its owners map. Listing the
		// children first records the owners that the budget labels need.
		assertEquals(List.of("System - budget 70%", "Apps - budget 30%"),
				Arrays.stream(content.getChildren(system)).map(labels::getText).toList());

		// The charts need a live parent. The shell is disposed in finally.
		Shell shell = new Shell(Display.getDefault());
		try {
			Composite charts = new Composite(shell, SWT.NONE);
			charts.setLayout(new GridLayout());
			PartitionBudgetChart budget = new PartitionBudgetChart(charts, SWT.NONE, PartitionView.COLORS);
			PartitionCPUUsageChart usage = new PartitionCPUUsageChart(charts, SWT.NONE, PartitionView.COLORS);
			PartitionCriticalChart critical = new PartitionCriticalChart(charts, SWT.NONE, PartitionView.COLORS);
			budget.refresh(system);
			usage.refresh(system);
			critical.refresh(system);
			assertEquals(List.of("System", "Apps"), Arrays.stream(budget.budgetPlot.getPlots()).map(Plot::getName).toList());
			assertEquals(30, budget.budgetSet.getValue("Apps"));
			// Sorted, since only the set of plots is asserted: a budget and a usage plot per
			// partition, plus the total.
			assertEquals(List.of("Apps Budget", "Apps Usage", "System Budget", "System Usage", "Total Usage"),
					Arrays.stream(((ChartPlotter) usage.getChildren()[0]).getPlots()).map(Plot::getName).sorted().toList());
			assertEquals(2, ((ChartPlotter) critical.getChildren()[0]).getPlots().length);
		} finally {
			shell.dispose();
		}
	}
}
