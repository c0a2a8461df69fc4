package com.alrarix.tools.ide.qde.internal.ui.launch.dsf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import com.alrarix.tools.ide.qde.debug.core.QDEDebugCorePlugin;
import com.alrarix.tools.ide.qde.debug.core.QDELaunchUtils;
import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunch;
import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunchToolDelegate;
import com.alrarix.tools.ide.qde.debug.internal.core.dsf.QDEDSFGdbDebugServiceFactory;
import com.alrarix.tools.ide.qde.debug.internal.core.dsf.QDEDSFLaunch;
import com.alrarix.tools.ide.qde.debug.internal.core.dsf.QDELaunchSessionType;
import com.alrarix.tools.ide.target.core.ITargetConnection;

import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitorWithProgress;
import org.eclipse.cdt.dsf.concurrent.Sequence;
import org.eclipse.cdt.dsf.debug.service.IDsfDebugServicesFactory;
import org.eclipse.cdt.dsf.gdb.launching.LaunchUtils;
import org.eclipse.cdt.dsf.gdb.launching.ServicesLaunchSequence;
import org.eclipse.cdt.dsf.gdb.service.IGDBBackend;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;

/**
 * Debugs (or profiles) a program on a target with gdb: checks the target connection, starts gdb
 * (the version it reports picks the services) and its services in the launch's DSF session, then
 * runs the final launch sequence. A launch that fails is cleaned up; one canceled ends quietly.
 */
public class QDEDSFLaunchConfigurationDelegate extends LaunchConfigurationDelegate {

	protected List<IQDELaunchToolDelegate> fToolDelegates = new ArrayList<IQDELaunchToolDelegate>();
	private QDELaunchSessionType sessionType = QDELaunchSessionType.DEBUG;

	@Override
	public ILaunch getLaunch(ILaunchConfiguration configuration, String mode) throws CoreException {
		// launch() casts the launch it gets to QDEDSFLaunch and IQDELaunch, so a subclass that
		// overrides this must still return a QDEDSFLaunch.
		return new QDEDSFLaunch(configuration, mode, null);
	}

	/** @return the kind of session the current launch is */
	protected QDELaunchSessionType getSessionType() {
		return sessionType;
	}

	/** Checks that the launch's target is connected. */
	protected void checkConnectionStatus(ILaunch launch) throws CoreException, OperationCanceledException {
		ITargetConnection connection = ((IQDELaunch) launch).getTargetConnection();
		if (connection == null || !connection.isConnected()) {
			throw new CoreException(new Status(IStatus.ERROR, QDEDebugCorePlugin.PLUGIN_ID,
					connection == null ? "The launch configuration names no target" : "The target " + connection.getName() + " is not connected")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	protected IDsfDebugServicesFactory createQNXServiceFactory(String version, IQDELaunch launch) {
		return new QDEDSFGdbDebugServiceFactory(version, launch, getSessionType());
	}

	protected Sequence getFinalLaunchSequence(ILaunchConfigurationWorkingCopy config, Map<String, Object> attributes,
			QDEDSFLaunch launch, RequestMonitorWithProgress pm) {
		return new QDEDSFFinalLaunchSequence(launch.getSession(), attributes, launch, getSessionType(), pm, fToolDelegates, config);
	}

	@Override
	public void launch(ILaunchConfiguration config, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
		// Ten units in all: 2 for starting the services and 8 for the final launch sequence.
		SubMonitor progress = SubMonitor.convert(monitor, "Launching " + config.getName(), 10); //$NON-NLS-1$
		try {
			// A cancel while checking ends the launch quietly, before any session state is set, so
			// there is nothing to clean up.
			checkConnectionStatus(launch);
		} catch (OperationCanceledException e) {
			return;
		}
		QDEDSFLaunch dsfLaunch = (QDEDSFLaunch) launch;
		// Must be set before the service factory is made and before the final sequence, as both
		// read getSessionType().
		sessionType = QDELaunchUtils.getSessionType(config, mode);
		fToolDelegates = QDELaunchUtils.getToolDelegates(config);
		ILaunchConfigurationWorkingCopy configCopy = config.getWorkingCopy();
		try {
			// The version gdb reports picks the services; if gdb cannot be asked, the
			// CoreException reaches the catch below and the launch is cleaned up.
			dsfLaunch.setServiceFactory(createQNXServiceFactory(LaunchUtils.getGDBVersion(config), dsfLaunch));
			Waiter services = new Waiter(progress.newChild(2));
			IStatus status = services.run(new ServicesLaunchSequence(dsfLaunch.getSession(), dsfLaunch, services));
			if (status.isOK()) {
				// The backend exists only after the services sequence succeeded. Its process is
				// added under the file name of the gdb path, e.g. "/usr/bin/gdb" gives "gdb".
				IGDBBackend backend = dsfLaunch.getSession().getService(IGDBBackend.class);
				dsfLaunch.addDebuggerProcess(backend.getProcess(), backend.getGDBPath().lastSegment());
				Waiter last = new Waiter(progress.newChild(8));
				// The final sequence gets a working copy, so attributes it changes are not written
				// to the saved configuration.
				status = last.run(getFinalLaunchSequence(configCopy, configCopy.getAttributes(), dsfLaunch, last));
			}
			// A canceled launch is cleaned up without an error. Any other failure, including a
			// failed services sequence that skipped the final one, throws and is cleaned up in the
			// catch.
			if (status.getSeverity() == IStatus.CANCEL) {
				dsfLaunch.cleanup();
			} else if (!status.isOK()) {
				throw new CoreException(status);
			}
		} catch (CoreException e) {
			// Also catches the exception thrown just above, so a failed launch is cleaned up once
			// and the error still reaches the caller.
			dsfLaunch.cleanup();
			throw e;
		}
	}

	/** Waits for a sequence: the sequence's monitor. */
	private static final class Waiter extends RequestMonitorWithProgress {
		/**
		 * Counts down once, so each Waiter serves a single sequence.
		 */
		private final CountDownLatch latch = new CountDownLatch(1);

		Waiter(IProgressMonitor monitor) {
			// With the immediate executor, handleCompleted runs on whichever thread completes the
			// monitor, so the latch is released without going through another executor.
			super(ImmediateExecutor.getInstance(), monitor);
		}

		@Override
		protected void handleCompleted() {
			latch.countDown();
		}

		/** Runs the sequence on its executor and waits for it; a canceled sequence gives a CANCEL status. */
		IStatus run(Sequence sequence) {
			// run blocks until the sequence completes, so it must not be called on the sequence's
			// own executor thread, or it waits forever.
			sequence.getExecutor().execute(sequence);
			try {
				latch.await();
			} catch (InterruptedException e) {
				// Keeps the interrupt visible to the caller; the interrupted wait is reported as a
				// cancel.
				Thread.currentThread().interrupt();
				return Status.CANCEL_STATUS;
			}
			// A canceled progress monitor gives CANCEL whatever status the sequence set.
			return isCanceled() ? Status.CANCEL_STATUS : getStatus();
		}
	}
}
