package com.alrarix.tools.ide.sysinfo.log.core;

import com.alrarix.tools.ide.sysinfo.log.internal.core.LogConfiguration;
import com.alrarix.tools.ide.sysinfo.log.internal.core.SysinfoLogFile;
import com.alrarix.tools.ide.sysinfo.log.internal.core.SysinfoLogLaunchDelegate;
import com.alrarix.tools.ide.target.core.ITargetConfiguration;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;

/**
 * Finds the logging launch configurations and the log files: those a configuration wrote in its
 * folder, and those in any folder. A log file is read as a target configuration (see
 * {@link LogConfiguration}).
 */
public class SysinfoLogManager {

	/** @return the launch configurations of the system-information log type */
	public ILaunchConfiguration[] getSysinfoLaunches() {
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		try {
			// Any failure is logged and read as no launches.
			return manager.getLaunchConfigurations(manager.getLaunchConfigurationType(SysinfoLogLaunchDelegate.TYPE_ID));
		} catch (CoreException e) {
			SysinfoLogCorePlugin.getDefault().getLog().log(e.getStatus());
			return new ILaunchConfiguration[0];
		}
	}

	/** @return the logs that the launch configuration wrote into its log folder */
	public ITargetConfiguration[] getLogConfigurations(ILaunchConfiguration launch) {
		List<ITargetConfiguration> result = new ArrayList<>();
		try {
			for (LogConfiguration log : logs(SysinfoLogLaunchDelegate.getLogFolder(launch))) {
				// The folder may hold logs of other configurations. Only logs naming this
				// configuration by name count, so logs written before a rename are not found.
				if (launch.getName().equals(log.getAttribute(SysinfoLogFile.ATTR_LAUNCH_CONFIGURATION, null))) {
					result.add(log);
				}
			}
		} catch (CoreException e) {
			// After a failure, the logs matched so far are still returned.
			SysinfoLogCorePlugin.getDefault().getLog().log(e.getStatus());
		}
		return result.toArray(new ITargetConfiguration[result.size()]);
	}

	/** @return the logs in the folder; none when the folder is null or missing */
	public ITargetConfiguration[] getLogConfigurations(URI folder) {
		// new File accepts only a file URI and throws for any other.
		List<LogConfiguration> logs = folder == null ? List.of() : logs(new File(folder));
		return logs.toArray(new ITargetConfiguration[logs.size()]);
	}

	/** @return the launch configuration that wrote the log, or null when it is gone */
	public ILaunchConfiguration getLaunchConfigfor(ITargetConfiguration log) {
		// A log without the attribute gives a null name, which matches no launch, so null is
		// returned.
		String name = log.getAttribute(SysinfoLogFile.ATTR_LAUNCH_CONFIGURATION, null);
		for (ILaunchConfiguration launch : getSysinfoLaunches()) {
			if (launch.getName().equals(name)) {
				return launch;
			}
		}
		return null;
	}

	private static List<LogConfiguration> logs(File folder) {
		List<LogConfiguration> result = new ArrayList<>();
		// listFiles returns null when the folder is missing or not a directory.
		File[] files = folder.listFiles((dir, name) -> name.endsWith("." + SysinfoLogFile.EXTENSION)); //$NON-NLS-1$
		if (files != null) {
			// Sorted by path, so repeated calls list logs in the same order.
			Arrays.sort(files);
			for (File file : files) {
				result.add(new LogConfiguration(file));
			}
		}
		return result;
	}
}
