package com.alrarix.tools.ide.sysinfo.log.internal.core;

import com.alrarix.tools.ide.sysinfo.log.core.SysinfoLogUtil;
import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.model.DataKey;
import com.alrarix.tools.ide.target.core.model.ITargetDataElement;
import com.alrarix.tools.ide.target.core.model.ITargetRefreshRequest;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;

/**
 * Logs a target's system information: connects the target named by the configuration, then
 * refreshes its system with the system keys chosen, once (snapshot mode) or every interval until
 * the duration has passed (continuous mode), and writes the chosen keys' data of the system, of
 * the chosen processes (all when none are chosen) and of their threads, at each refresh's index,
 * to a new log file in the configuration's log folder. Process and thread data is what the
 * system's refresh gathered with its processes.
 */
public class SysinfoLogLaunchDelegate implements ILaunchConfigurationDelegate {

	/** The id of the launch configuration type. */
	public static final String TYPE_ID = "com.alrarix.tools.ide.sysinfo.log.launchConfigurationType"; //$NON-NLS-1$

	private static final int CONNECT_TIMEOUT = 10000;
	private static final long REFRESH_TIMEOUT = 60000;
	private static final List<String> ALL_KEYS = List.of("system.*", "process.*", "thread.*"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/**
	 * Takes the monitor as optional; every later step reports to it, so a null one becomes a no-op
	 * monitor.
	 */
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor)
			throws CoreException {
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}
		String targetName = configuration.getAttribute("ATTR_TARGET_NAME", (String) null); //$NON-NLS-1$
		ITargetDataElement system = SysinfoLogUtil.toSystemElement(targetName);
		if (system == null) {
			throw SysinfoLogFile.error("Target does not exist: " + targetName, null); //$NON-NLS-1$
		}
		ITargetConnection connection = system.getTargetModel().getConnection();
		if (!connection.isConnected()) {
			// Connects with a 10 s timeout when the target is not yet connected. The log still
			// fails later in log() if the connection drops between samples.
			connection.getTargetConfiguration().getType().getDelegate().connect(connection, monitor, CONNECT_TIMEOUT, true);
		}
		// Without a saved key list all keys of every class are logged, through the three
		// wildcards.
		DataKey[] keys = SysinfoLogUtil.toDataKey(system.getTargetModel(), configuration.getAttribute("ATTR_DATAKEY_LIST", ALL_KEYS)); //$NON-NLS-1$
		File folder = getLogFolder(configuration);
		if (!folder.isDirectory()) {
			throw SysinfoLogFile.error("Directory for log file does not exist: " + folder, null); //$NON-NLS-1$
		}
		String logMode = configuration.getAttribute("ATTR_LOG_MODE", "snapshot"); //$NON-NLS-1$ //$NON-NLS-2$
		int interval = configuration.getAttribute("ATTR_LOG_INTERVAL", 1); //$NON-NLS-1$
		int duration = configuration.getAttribute("ATTR_LOG_DURATION", 1); //$NON-NLS-1$
		// The sample count is duration / interval + 1 in the continuous mode. For example, a
		// duration of 10 and an interval of 3 give 4 samples, at 0, 3, 6 and 9 s. Any other mode,
		// or an interval of 0 or less, takes a single sample.
		SysinfoLogFile log = log(system, keys, configuration.getAttribute("ATTR_PROCESS_LIST", (List<String>) null), //$NON-NLS-1$
				"continous".equals(logMode) && interval > 0 ? duration / interval + 1 : 1, interval, monitor); //$NON-NLS-1$
		log.setAttribute(SysinfoLogFile.ATTR_TARGET_NAME, system.getName());
		log.setAttribute(SysinfoLogFile.ATTR_LAUNCH_CONFIGURATION, configuration.getName());
		log.setAttribute(SysinfoLogFile.ATTR_LOG_MODE, logMode);
		log.setAttribute(SysinfoLogFile.ATTR_LOG_INTERVAL, Integer.toString(interval));
		File file = newFile(folder, system.getName());
		log.write(file);
		// Refreshes every workspace folder mapped to the log folder so the new file shows up. A
		// folder outside the workspace maps to none, and nothing is refreshed.
		for (IContainer container : ResourcesPlugin.getWorkspace().getRoot().findContainersForLocationURI(folder.toURI())) {
			container.refreshLocal(IResource.DEPTH_ONE, null);
		}
	}

	/**
	 * Takes the samples, one every interval (seconds) from the first, stopping early when
	 * cancelled.
	 *
	 * @param processes the names of the processes to log, all when null or empty
	 * @return the log of the samples, with its start index and duration set
	 */
	static SysinfoLogFile log(ITargetDataElement system, DataKey[] keys, List<String> processes, int samples,
			int interval, IProgressMonitor monitor) throws CoreException {
		// Only system-class keys go into the refresh request. Process and thread data comes from
		// what the system's refresh gathers with its processes.
		List<DataKey> systemKeys = new ArrayList<>();
		for (DataKey key : keys) {
			if (DataKey.CLASS_SYSTEM.equals(key.getKeyClass())) {
				systemKeys.add(key);
			}
		}
		ITargetConnection connection = system.getTargetModel().getConnection();
		SysinfoLogFile log = SysinfoLogFile.create(keys);
		long start = System.currentTimeMillis();
		long first = 0;
		long last = 0;
		monitor.beginTask("Logging " + system.getName(), samples); //$NON-NLS-1$
		for (int i = 0; i < samples && !monitor.isCanceled(); i++) {
			// Waits in 50 ms steps until sample i's due time, start + i * interval seconds, so a
			// cancel is noticed within about 50 ms. An interval of 0 takes the samples back to
			// back.
			while (System.currentTimeMillis() < start + i * interval * 1000L && !monitor.isCanceled()) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					// Restores the interrupt flag and treats the interrupt as a cancel, which ends
					// both loops.
					Thread.currentThread().interrupt();
					monitor.setCanceled(true);
				}
			}
			if (!connection.isConnected()) {
				throw SysinfoLogFile.error("Cannot log from " + system.getName() + ": " //$NON-NLS-1$ //$NON-NLS-2$
						+ connection.getConnectionStatus().getMessage(), null);
			}
			ITargetRefreshRequest request = system.createRefreshRequest(systemKeys.toArray(new DataKey[systemKeys.size()]));
			// Each refresh may take up to 60 s. A timeout ends the whole log, and the samples
			// taken so far are not returned.
			if (!request.perform(REFRESH_TIMEOUT)) {
				throw SysinfoLogFile.error("Refreshing " + system.getName() + " timed out", null); //$NON-NLS-1$ //$NON-NLS-2$
			}
			last = request.getRefreshIndex().getTime();
			// The start index is the refresh index time of the first sample, not the wall-clock
			// start.
			first = i == 0 ? last : first;
			// A null or empty process list keeps every process; otherwise processes are matched by
			// exact name.
			log.addSample(last, system, p -> processes == null || processes.isEmpty() || processes.contains(p.getName()));
			monitor.worked(1);
		}
		monitor.done();
		log.setAttribute(SysinfoLogFile.ATTR_START_INDEX, Long.toString(first));
		// Stays 0 when only one sample was taken, or when none was because the monitor was already
		// cancelled.
		log.setAttribute(SysinfoLogFile.ATTR_LOG_DURATION, Long.toString(last - first));
		return log;
	}

	/** @return the folder the configuration writes its logs in, its variables resolved */
	public static File getLogFolder(ILaunchConfiguration configuration) throws CoreException {
		String path = configuration.getAttribute("ATTR_FILE_PATH", ""); //$NON-NLS-1$ //$NON-NLS-2$
		// Variables in the path are resolved here. A blank path becomes a relative File, which the
		// caller's isDirectory check may reject.
		return new File(VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(path));
	}

	/** @return a file in the folder named after the target and the time, that does not exist yet */
	private static File newFile(File folder, String target) {
		// Second resolution only, so two logs of one target within a second need the numbered
		// names below.
		String name = target + "-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()); //$NON-NLS-1$ //$NON-NLS-2$
		File file = new File(folder, name + "." + SysinfoLogFile.EXTENSION); //$NON-NLS-1$
		// Tries name-1, name-2 and so on until a name is free.
		for (int i = 1; file.exists(); i++) {
			file = new File(folder, name + "-" + i + "." + SysinfoLogFile.EXTENSION); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return file;
	}
}
