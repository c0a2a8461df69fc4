/*
 * Plugin activator that keeps the running instance in a static field and offers static helpers to
 * build IStatus objects and write them to the plugin log. The log helpers call getInstance(), so
 * they work only between start and stop. status() wraps a CoreException's own status so that it
 * stays visible in the log.
 */
package com.alrarix.tools.ide.bbt.internal.core;

import com.alrarix.tools.ide.core.QNXIdePlugin;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

public class BBTCorePlugin extends Plugin {

	public static final String PLUGIN_ID = "com.alrarix.tools.ide.bbt.core";

	@Override
	public void start(final BundleContext context) throws Exception {
		super.start(context);
		// Set after super.start so that the static helpers only see an instance whose startup has
		// finished.
		instance = this;
	}

	@Override
	public void stop(final BundleContext context) throws Exception {
		instance = null;
		super.stop(context);
	}

	static public BBTCorePlugin getInstance() {
		return instance;
	}

	static public IStatus status(final int severity, final String msg, final Throwable throwable) {
		final IStatus result;

		if (throwable instanceof CoreException) {
			final IStatus nested = ((CoreException)throwable).getStatus();
			// When the nested severity equals the requested one, the nested status is the only
			// child; for example, ERROR with a CoreException holding an ERROR status gives one
			// MultiStatus over that status.
			if (nested.getSeverity() == severity) {
				result = new MultiStatus(PLUGIN_ID, -1, new IStatus[]{nested}, msg, throwable);
			} else {
				final IStatus parent = new Status(severity, PLUGIN_ID, -1, msg, throwable);
				// When the severities differ, for example ERROR asked with a nested WARNING, a new
				// parent status and the nested status become sibling children, and the throwable
				// is kept on the parent rather than on the MultiStatus.
				result = new MultiStatus(PLUGIN_ID, -1, new IStatus[]{parent, nested}, msg, null);
			}
		} else {
			result = new Status(severity, PLUGIN_ID, -1, msg, throwable);
		}

		return result;
	}

	static public void log(final IStatus status) {
		getInstance().getLog().log(status);
	}

	static public void log(final int severity, final String msg, final Throwable throwable) {
		getInstance().getLog().log(status(severity, msg, throwable));
	}

	static public void error(final String msg, final Throwable throwable) {
		getInstance().getLog().log(status(IStatus.ERROR, msg, throwable));
	}

	static public void warning(final String msg, final Throwable throwable) {
		getInstance().getLog().log(status(IStatus.WARNING, msg, throwable));
	}

	static public IPath getTargetOverridePath(final IProject project) {
		IPath result = QNXIdePlugin.getQnxTargetPath(project);
		// Swaps the last segment of the QNX target path, so /sdk/target/qnx6 becomes
		// /sdk/target/target-override; a null or empty path is returned unchanged.
		if (result != null && result.segmentCount() > 0) {
			result = result.removeLastSegments(1).append("target-override");
		}
		return result;
	}

	private static BBTCorePlugin instance;
}
