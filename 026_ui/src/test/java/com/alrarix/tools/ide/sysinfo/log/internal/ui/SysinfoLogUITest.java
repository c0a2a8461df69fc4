package com.alrarix.tools.ide.sysinfo.log.internal.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.ide.sysinfo.log.core.HistoryManager;
import com.alrarix.tools.ide.sysinfo.log.core.SysinfoLogCorePlugin;
import com.alrarix.tools.ide.sysinfo.log.internal.ui.launch.SysinfoLogSettingsTab;
import com.alrarix.tools.ide.sysinfo.log.internal.ui.views.HistoryElementLabelProvider;
import com.alrarix.tools.ide.sysinfo.log.internal.ui.views.HistoryTreeContentProvider;
import com.alrarix.tools.ide.target.core.ITargetConfiguration;
import com.alrarix.tools.ide.target.core.TargetCorePlugin;
import com.alrarix.tools.ide.target.core.model.ITargetDataElement;
import com.alrarix.tools.ide.target.core.model.ITargetDataElementSnapshot;
import com.alrarix.tools.ide.target.core.model.ITargetRefreshRequest;
import com.alrarix.tools.ide.target.core.model.IUpdateController;
import com.alrarix.tools.ide.target.core.model.IUpdateSite;
import com.alrarix.tools.ide.target.core.model.RefreshIndex;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryStrategy;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The find-log dialog opening a log of a search folder into the history, the history replaying it
 * as its time slider does, the add-to-history action, and the settings tab with no target. The
 * log is a file of two samples: the process /bin/a at the first, /bin/b at the second.
 */
class SysinfoLogUITest {

	/**
	 * Samples at 1000 and 2000: the latest shows /bin/b, and a refresh index of 1500 shows /bin/a.
	 * ATTR_LOG_DURATION 1000 and ATTR_LOG_INTERVAL 1 both display as 1s.
	 */
	static final String LOG = """
			<sysinfolog ATTR_TARGET_NAME="device" ATTR_LAUNCH_CONFIGURATION="cfg" ATTR_START_INDEX="1000"
			    ATTR_LOG_DURATION="1000" ATTR_LOG_MODE="continous" ATTR_LOG_INTERVAL="1">
			  <key class="system" id="processes" type="ITargetDataElement []" name="Processes"/>
			  <key class="process" id="pid" type="Integer" name="Process ID"/>
			  <sample time="1000"><element type="1" id="0" name="device">
			    <element type="2" id="7" name="/bin/a"><data key="process.pid" kind="int">7</data></element></element></sample>
			  <sample time="2000"><element type="1" id="0" name="device">
			    <element type="2" id="8" name="/bin/b"><data key="process.pid" kind="int">8</data></element></element></sample>
			</sysinfolog>
			""";

	/**
	 * A static temp folder shared by all tests and written once in start.
	 */
	@TempDir
	static Path dir;
	static Shell shell;

	@BeforeAll
	static void start() throws Exception {
		Files.writeString(dir.resolve("device-1.sysinfo"), LOG);
		// A file that is not a log; the dialog must leave it out.
		Files.writeString(dir.resolve("notes.txt"), "no log");
		Object token = new Object();
		// A standalone registry built from two plugin.xml files found relative to the working
		// directory. addContribution takes the same token that created the registry.
		IExtensionRegistry registry = RegistryFactory.createRegistry(new RegistryStrategy(null, null), token, null);
		String[][] plugins = { { "com.alrarix.tools.ide.target.core", "../041_core/plugin.xml" },
				{ "com.alrarix.tools.ide.sysinfo.log.core", "../054_core/plugin.xml" } };
		for (String[] plugin : plugins) {
			try (InputStream in = new FileInputStream(plugin[1])) {
				registry.addContribution(in, ContributorFactorySimple.createContributor(plugin[0]), false, plugin[0], null, token);
			}
		}
		// The default registry provider can be set only once per JVM, which is why this runs once
		// in @BeforeAll. It is set before the plug-ins are created.
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
		// The plug-ins are created directly, without a running framework.
		new TargetCorePlugin();
		new SysinfoLogCorePlugin();
		// One shell for all tests, disposed in stop.
		shell = new Shell(Display.getDefault());
	}

	@AfterAll
	static void stop() {
		shell.dispose();
	}

	static List<String> names(Object[] elements) {
		return Arrays.stream(elements).map(e -> ((ITargetDataElement) e).getName()).toList();
	}

	/** Opens the folder's log as the dialog's Open Log button does. */
	static ITargetDataElementSnapshot open() throws Exception {
		FindSysinfoLogDialog dialog = new FindSysinfoLogDialog(shell);
		// Inner classes of the dialog, so they are created through a dialog instance.
		FindSysinfoLogDialog.SysinfoConfigContentProvider content = dialog.new SysinfoConfigContentProvider();
		// The provider is given a new input before getChildren is asked.
		content.inputChanged(null, null, new Object());
		Object[] logs = content.getChildren(
				dialog.new SysLogSearchPath(FindSysinfoLogDialog.SysLogSearchPath.SYS_FS_PATH,
						org.eclipse.core.runtime.Path.fromOSString(dir.toString())));
		// The log is named after its file without the extension; notes.txt is not listed.
		assertEquals(List.of("device-1"), Arrays.stream(logs).map(l -> ((ITargetConfiguration) l).getName()).toList());
		FindSysinfoLogDialog.SysinfoConfigLabelProvider labels = dialog.new SysinfoConfigLabelProvider();
		assertEquals(List.of("Continuous", "1s", "1s"), List.of(labels.getColumnText(logs[0], 2),
				labels.getColumnText(logs[0], 3), labels.getColumnText(logs[0], 4)));

		// This viewer replaces the dialog's configTree through reflection, because buttonPressed
		// reads the selection from configTree.
		TreeViewer tree = new TreeViewer(shell);
		tree.setContentProvider(new ITreeContentProvider() {
			public Object[] getElements(Object input) {
				return logs;
			}

			public Object[] getChildren(Object parent) {
				return new Object[0];
			}

			public Object getParent(Object element) {
				return null;
			}

			public boolean hasChildren(Object element) {
				return false;
			}
		});
		tree.setInput(logs);
		tree.setSelection(new StructuredSelection(logs[0]));
		Field field = FindSysinfoLogDialog.class.getDeclaredField("configTree");
		field.setAccessible(true);
		field.set(dialog, tree);
		Method pressed = FindSysinfoLogDialog.class.getDeclaredMethod("buttonPressed", int.class);
		pressed.setAccessible(true);
		// The history manager is shared across tests, so the new system is expected at index
		// before, appended after those already there.
		int before = HistoryManager.getManager().getTargetSystems().length;
		pressed.invoke(dialog, IDialogConstants.OPEN_ID);
		ITargetDataElementSnapshot[] systems = HistoryManager.getManager().getTargetSystems();
		assertEquals(before + 1, systems.length);
		return systems[before];
	}

	@Test
	void findLogDialogOpensTheLogAndTheHistoryReplaysIt() throws Exception {
		ITargetDataElementSnapshot system = open();
		// The opened log shows its latest sample.
		assertEquals(List.of("/bin/b"), names(system.getChildren()));

		TreeViewer viewer = new TreeViewer(shell);
		viewer.setContentProvider(new HistoryTreeContentProvider());
		viewer.setLabelProvider(new HistoryElementLabelProvider());
		viewer.setInput(HistoryManager.getManager());
		// hashCode and equals by identity let the site work as a key when it is registered and
		// deregistered.
		IUpdateSite site = (IUpdateSite) Proxy.newProxyInstance(IUpdateSite.class.getClassLoader(),
				new Class<?>[] { IUpdateSite.class }, (p, m, a) -> m.getName().equals("getViewer") ? viewer
						: m.getName().equals("hashCode") ? 1 : m.getName().equals("equals") ? p == a[0] : null);
		IUpdateController controller = TargetCorePlugin.getDefault().getUpdateMananger().registerControllerSite(site);
		// 1500 lies between the samples at 1000 and 2000, so the replay shows the 1000 sample.
		for (ITargetRefreshRequest request : controller.buildRefreshRequests(new RefreshIndex(1500))) {
			request.run(null);
		}
		assertEquals(List.of("/bin/a"), names(((ITreeContentProvider) viewer.getContentProvider()).getChildren(system)));
		// The label adds the refresh index in brackets to the system's name.
		assertEquals("device [" + new RefreshIndex(1500) + "]", ((HistoryElementLabelProvider) viewer.getLabelProvider()).getText(system));
		// The site is deregistered and the system removed, so the other tests start with an empty
		// history.
		TargetCorePlugin.getDefault().getUpdateMananger().deregisterControllerSite(site);
		HistoryManager.getManager().removeTargetSystem(system);
	}

	@Test
	void addToHistoryKeepsASnapshotOfASelectedSystemOnly() throws Exception {
		ITargetDataElementSnapshot logged = open();
		// Removed at once, so the history is empty before the action runs.
		HistoryManager.getManager().removeTargetSystem(logged);
		ITargetDataElement live = logged.getTargetModel().getConnection().getTargetModel().getSystem();
		HistoryAddAction action = new HistoryAddAction();
		// A selected process is not a system, so the action adds nothing.
		action.selectionChanged(null, new StructuredSelection(live.getChildren()[0]));
		action.run(null);
		assertEquals(0, HistoryManager.getManager().getTargetSystems().length);

		action.selectionChanged(null, new StructuredSelection(live));
		action.run(null);
		ITargetDataElementSnapshot[] systems = HistoryManager.getManager().getTargetSystems();
		assertEquals(1, systems.length);
		// The history keeps its own snapshot, not the live element.
		assertTrue(systems[0] != live && systems[0].getName().equals("device"));
		HistoryManager.getManager().removeTargetSystem(systems[0]);
	}

	@Test
	void settingsTabRefusesALaunchWithNoTarget() {
		ILaunchConfiguration configuration = (ILaunchConfiguration) Proxy.newProxyInstance(
				ILaunchConfiguration.class.getClassLoader(), new Class<?>[] { ILaunchConfiguration.class },
				(p, m, a) -> m.getName().equals("getAttribute") ? a[1] : null);
		SysinfoLogSettingsTab tab = new SysinfoLogSettingsTab();
		assertFalse(tab.isValid(configuration));
		assertEquals("Target does not exists", tab.getErrorMessage());
	}
}
