package com.alrarix.tools.ide.core;

import com.alrarix.tools.ide.core.QnxConfig.InstallData;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.framework.BundleContext;
import org.osgi.service.prefs.BackingStoreException;

/**
 * The IDE core plug-in. It knows which SDK install is current, for the workspace and for each
 * project: a project's own setting, else the workspace setting, else the environment variables
 * QNX_HOST and QNX_TARGET, else the first install of the QNX configuration ({@link QnxConfig}).
 */
public class QNXIdePlugin extends Plugin {

	public static final String PLUGIN_ID = "com.alrarix.tools.ide.core"; //$NON-NLS-1$

	/**
	 * Stored under the PLUGIN_ID node, in both project and workspace scope.
	 */
	static final String PREF_HOST = "qnxHost"; //$NON-NLS-1$
	static final String PREF_TARGET = "qnxTarget"; //$NON-NLS-1$

	/** The target library folders below a CPU folder when no SDK names its own. */
	static final List<String> DEFAULT_TARGET_LIB_PATHS = Arrays.asList("lib", "usr/lib"); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Set only between start and stop; log drops messages while it is null.
	 */
	private static QNXIdePlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so nothing logs through a stopping plug-in.
		plugin = null;
		super.stop(context);
	}

	public static QNXIdePlugin getDefault() {
		return plugin;
	}

	public static void log(Throwable e) {
		if (plugin != null) {
			plugin.getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, e.getMessage(), e));
		}
	}

	/** The installs of the QNX configuration named by the environment. */
	public static QnxConfig getQnxConfig() {
		return QnxConfig.fromEnvironment();
	}

	public static String getQnxHost(IProject project) {
		return lookup(project, PREF_HOST, "QNX_HOST"); //$NON-NLS-1$
	}

	public static String getQnxTarget(IProject project) {
		return lookup(project, PREF_TARGET, "QNX_TARGET"); //$NON-NLS-1$
	}

	public static IPath getQnxHostPath(IProject project) {
		String host = getQnxHost(project);
		return (host == null) ? null : new Path(host);
	}

	public static IPath getQnxTargetPath(IProject project) {
		String target = getQnxTarget(project);
		return (target == null) ? null : new Path(target);
	}

	/**
	 * The install of the configuration whose host and target folders are the current ones of the
	 * project (or of the workspace for <code>null</code>), or <code>null</code> if none is.
	 */
	public static InstallData getCurrentInstall(IProject project) {
		String host = getQnxHost(project);
		String target = getQnxTarget(project);
		// Both folders must match. The same host with another target is not current.
		for (InstallData next : getQnxConfig().getInstalls()) {
			if (Objects.equals(host, next.getHostDir()) && Objects.equals(target, next.getTargetDir())) {
				return next;
			}
		}
		return null;
	}

	/**
	 * Makes <code>install</code> the current install of the project, or of the workspace for a
	 * <code>null</code> project; <code>null</code> removes the setting. SDK listeners are told.
	 *
	 * @return whether the workspace install changed, which the running IDE picks up only after a
	 *         restart (its plug-ins read the folders once)
	 */
	public static boolean setCurrentInstall(IProject project, InstallData install) {
		// Read before writing so the resolved workspace folders can be compared afterwards.
		String oldHost = getQnxHost(project);
		String oldTarget = getQnxTarget(project);
		IEclipsePreferences node = (project == null) ? InstanceScope.INSTANCE.getNode(PLUGIN_ID)
				: new ProjectScope(project).getNode(PLUGIN_ID);
		// Removing the keys lets lookup fall back to the next level.
		if (install == null) {
			node.remove(PREF_HOST);
			node.remove(PREF_TARGET);
		} else {
			node.put(PREF_HOST, install.getHostDir());
			node.put(PREF_TARGET, install.getTargetDir());
		}
		try {
			// A failed flush is only logged, and the change stays in memory.
			node.flush();
		} catch (BackingStoreException e) {
			log(e);
		}
		// Listeners are told even when nothing changed.
		SDKRegistry.INSTANCE.fireSDKChanged();
		// A project setting never returns true. Resolved values are compared: clearing a workspace
		// setting that named the same folders as QNX_HOST and QNX_TARGET returns false.
		return project == null
				&& !(Objects.equals(oldHost, getQnxHost(null)) && Objects.equals(oldTarget, getQnxTarget(null)));
	}

	/** Whether the project carries an install setting of its own. */
	public static boolean isDefaultInstall(IProject project) {
		// Only the host key is checked, and a null project gives false.
		return project != null && preference(project, PREF_HOST) != null;
	}

	/** The library folders, relative to a CPU folder of the target, of the project's SDK. */
	public static List<String> getDefaultTargetLibPath(IProject project) {
		ISDKDescriptor sdk = ISDKDescriptor.IRegistry.INSTANCE.getSDK(project);
		return (sdk == null) ? DEFAULT_TARGET_LIB_PATHS : sdk.getTargetLibPaths(project);
	}

	private static String lookup(IProject project, String key, String variable) {
		// Project, then workspace, then environment, then the first install. Each key is resolved
		// on its own, so host and target can come from different levels.
		String result = (project == null) ? null : preference(project, key);
		if (result == null) {
			result = preference(null, key);
		}
		if (result == null) {
			result = System.getenv(variable);
		}
		if (result == null) {
			List<InstallData> installs = getQnxConfig().getInstalls();
			if (!installs.isEmpty()) {
				// Both folders come from the first install of the configuration.
				result = PREF_HOST.equals(key) ? installs.get(0).getHostDir() : installs.get(0).getTargetDir();
			}
		}
		return result;
	}

	/** A setting of the project, or of the workspace for <code>null</code>; none outside the platform. */
	private static String preference(IProject project, String key) {
		// Preferences are skipped when the platform is not running, so only the environment and
		// the configuration count.
		if (!Platform.isRunning()) {
			return null;
		}
		IEclipsePreferences node = (project == null) ? InstanceScope.INSTANCE.getNode(PLUGIN_ID)
				: new ProjectScope(project).getNode(PLUGIN_ID);
		return node.get(key, null);
	}
}
