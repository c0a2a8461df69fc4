package com.alrarix.tools.ide.qde.internal.ui.launch;

import java.util.Collections;
import java.util.List;

import com.alrarix.tools.ide.qde.debug.core.QDELaunchUtils;
import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunch;
import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunchToolDelegate;
import com.alrarix.tools.ide.qde.debug.core.launch.QDELaunchStage;
import com.alrarix.tools.ide.qde.debug.internal.core.QDELaunch;
import com.alrarix.tools.ide.qde.internal.ui.QdeUiPlugin;
import com.alrarix.tools.ide.target.core.ITargetConnection;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;

/**
 * Runs a program on a target (no debugger): checks the target connection, then a job downloads
 * and starts the program held ({@link QDELaunchJob#doRun}, which subclasses supply) and releases
 * it, telling the enabled tools of each stage. The launch waits for the job; a job that fails
 * fails the launch.
 */
public abstract class QDELaunchConfigurationDelegate extends LaunchConfigurationDelegate {

	/**
	 * Empty until launch() sets it. Each job copies the reference when it is built, so a later
	 * launch replacing this field does not change the list a running job notifies.
	 */
	private List<IQDELaunchToolDelegate> toolDelegates = Collections.emptyList();

	protected String getPluginID() {
		return QdeUiPlugin.PLUGIN_ID;
	}

	@Override
	public ILaunch getLaunch(ILaunchConfiguration configuration, String mode) throws CoreException {
		return new QDELaunch(configuration, mode, null);
	}

	/** @return the delegates of the tools the current launch runs with */
	protected List<IQDELaunchToolDelegate> getToolDelegates() {
		return toolDelegates;
	}

	/** Checks that the launch's target is connected. */
	protected void checkConnectionStatus(ILaunch launch) throws CoreException, OperationCanceledException {
		ITargetConnection connection = ((IQDELaunch) launch).getTargetConnection();
		if (connection == null || !connection.isConnected()) {
			throw new CoreException(new Status(IStatus.ERROR, getPluginID(),
					connection == null ? "The launch configuration names no target" : "The target " + connection.getName() + " is not connected")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	/** @return the job that downloads and starts the program */
	protected abstract QDELaunchJob createDownloadAndLaunchJob(ILaunchConfigurationWorkingCopy config, QDELaunch launch, String mode);

	/** Lets the program that the launch started held on the target go on. */
	protected abstract void releaseApplication(QDELaunch launch) throws CoreException;

	@Override
	public void launch(ILaunchConfiguration config, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
		try {
			checkConnectionStatus(launch);
		} catch (OperationCanceledException e) {
			monitor.setCanceled(true);
			return;
		}
		// Must come before the job is created, because the job's constructor reads
		// getToolDelegates().
		toolDelegates = QDELaunchUtils.getToolDelegates(config);
		QDELaunchJob job = createDownloadAndLaunchJob(config.getWorkingCopy(), (QDELaunch) launch, mode);
		job.schedule();
		try {
			// Blocks the launching thread until the job ends, so a failed download fails this
			// launch.
			job.join();
		} catch (InterruptedException e) {
			// Keeps the interrupt flag. The job may still be running, so getResult() can be null
			// and the launch then returns without error.
			Thread.currentThread().interrupt();
		}
		IStatus result = job.getResult();
		// Only ERROR fails the launch. A cancelled job or a warning returns normally.
		if (result != null && result.getSeverity() == IStatus.ERROR) {
			throw new CoreException(result);
		}
	}

	/**
	 * Downloads and starts the program ({@link #doRun}), then releases it between the PRE_RELEASE
	 * and POST_RELEASE stages. When doRun fails, or ends the job itself, nothing is released; a
	 * failed launch is cleaned up.
	 */
	public abstract static class QDELaunchJob extends Job {

		protected final QDELaunchConfigurationDelegate delegate;
		protected final ILaunchConfigurationWorkingCopy config;
		protected final QDELaunch launch;
		protected final String mode;
		private final List<IQDELaunchToolDelegate> toolDelegates;

		public QDELaunchJob(QDELaunchConfigurationDelegate delegate, String name, ILaunchConfigurationWorkingCopy config,
				QDELaunch launch, String mode) {
			super(name);
			this.delegate = delegate;
			this.config = config;
			this.launch = launch;
			this.mode = mode;
			this.toolDelegates = delegate.getToolDelegates();
			// A user job, so its progress is shown to the user rather than run in the background.
			setUser(true);
		}

		protected abstract void doRun(IProgressMonitor monitor) throws CoreException;

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			// 100 ticks: 90 for doRun and 5 for each of the two release notifications.
			SubMonitor progress = SubMonitor.convert(monitor, 100);
			try {
				doRun(progress.newChild(90));
				if (getResult() != null) {
					// doRun ended the job itself
					return getResult();
				}
				QDELaunchUtils.notifyDelegates(config, launch, QDELaunchStage.PRE_RELEASE, toolDelegates, progress.newChild(5));
				delegate.releaseApplication(launch);
				QDELaunchUtils.notifyDelegates(config, launch, QDELaunchStage.POST_RELEASE, toolDelegates, progress.newChild(5));
				return Status.OK_STATUS;
			} catch (CoreException e) {
				// Failures in doRun, the release or either notification all end here, so the
				// launch is cleaned up whatever step failed.
				launch.cleanup();
				return e.getStatus();
			} catch (OperationCanceledException e) {
				launch.cleanup();
				return Status.CANCEL_STATUS;
			} finally {
				monitor.done();
			}
		}
	}
}
