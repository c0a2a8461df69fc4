package com.alrarix.tools.ide.qde.debug.internal.core;

import java.io.File;
import java.io.IOException;

import com.google.common.base.Predicate;
import com.alrarix.tools.ide.qde.core.IQDELaunchConfigurationConstants;
import com.alrarix.tools.ide.qde.debug.core.IQNXProcess;
import com.alrarix.tools.ide.qde.debug.core.QDEDebugCorePlugin;
import com.alrarix.tools.ide.qde.debug.core.QDELaunchUtils;
import com.alrarix.tools.ide.qde.debug.core.launch.QDELaunchStage;
import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.TargetCorePlugin;
import com.alrarix.tools.ide.utils.target.IQConnDescriptor;
import com.alrarix.tools.ide.utils.target.TargetBinary;
import com.alrarix.tools.ide.utils.target.TargetServiceCntl;
import com.alrarix.tools.ide.utils.target.TargetServiceFile;
import com.alrarix.tools.ide.utils.target.TargetServiceLaunch;

import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.debug.core.CDebugUtils;
import org.eclipse.cdt.dsf.gdb.launching.LaunchUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * What a launch on a target knows, shared by the run launch ({@link QDELaunch}) and the debug
 * launch ({@link com.alrarix.tools.ide.qde.debug.internal.core.dsf.QDEDSFLaunch}): the project
 * and program, the target connection (the one the configuration names until another is set) and
 * its services, the program's process on the target and the stage the launch reached.
 */
public class QDELaunchState {

	private final ILaunchConfiguration config;
	private ICProject project;
	private File localExecutable;
	private IPath remoteExecutable;
	/**
	 * -1 means the process id is not yet known.
	 */
	private int targetProcessId = -1;
	private IQNXProcess processToDebug;
	private ITargetConnection targetConnection;
	private Predicate<Object> remoteProcessFilter;
	private QDELaunchStage stage;
	private TargetServiceLaunch launchService;
	private TargetServiceCntl controlService;
	private TargetServiceFile fileService;

	public QDELaunchState(ILaunchConfiguration config) {
		this.config = config;
		// A failure here is logged, not thrown. It leaves the project or target null, and a later
		// service call then fails with "no target".
		try {
			project = CDebugUtils.getCProject(config);
			String target = config.getAttribute(IQDELaunchConfigurationConstants.ATTR_TARGET_NAME, ""); //$NON-NLS-1$
			// No lookup happens without a target name or before the target plug-in has started.
			if (!target.isEmpty() && TargetCorePlugin.getDefault() != null) {
				targetConnection = TargetCorePlugin.getDefault().getTargetRegistry().getConnectionByName(target);
			}
		} catch (CoreException | RuntimeException e) {
			QDEDebugCorePlugin.log(e);
		}
	}

	public ICProject getProject() {
		return project;
	}

	public synchronized File getLocalExecutable() {
		// A successful lookup is kept. A failed one stays null and is tried again on the next
		// call.
		if (localExecutable == null) {
			try {
				localExecutable = LaunchUtils.verifyProgramPath(config, project).toFile();
			} catch (CoreException e) {
				// no program on the host
			}
		}
		return localExecutable;
	}

	public synchronized IPath getRemoteExecutable() {
		return remoteExecutable;
	}

	public synchronized void setRemoteExecutable(IPath path) {
		remoteExecutable = path;
	}

	public synchronized int getTargetProcessId() {
		return targetProcessId;
	}

	public synchronized void setTargetProcessId(int pid) {
		targetProcessId = pid;
	}

	public synchronized IQNXProcess getProcessToDebug() {
		return processToDebug;
	}

	public synchronized void setProcessToDebug(IQNXProcess process) {
		processToDebug = process;
	}

	public synchronized ITargetConnection getTargetConnection() {
		return targetConnection;
	}

	/** Sets the target; the services of the previous one are closed. */
	public synchronized void setTargetConnection(ITargetConnection connection) {
		// The same connection keeps its services. Any other, including null, closes them first.
		if (connection != targetConnection) {
			disposeServices();
		}
		targetConnection = connection;
	}

	public synchronized Predicate<Object> getRemoteProcessSelectionFilter() {
		return remoteProcessFilter;
	}

	public synchronized void setRemoteProcessSelectionFilter(Predicate<Object> filter) {
		remoteProcessFilter = filter;
	}

	public synchronized QDELaunchStage getLaunchStage() {
		return stage;
	}

	public synchronized boolean enterStage(QDELaunchStage next) {
		// Entering the current stage or an earlier one is refused. Later stages may be skipped to:
		// at POST_DOWNLOAD, PRE_DOWNLOAD is refused while POST_RELEASE is accepted. Before the
		// first stage any stage is accepted.
		if (stage != null && stage.compareTo(next) >= 0) {
			return false;
		}
		stage = next;
		return true;
	}

	public synchronized TargetServiceLaunch getLaunchService() throws CoreException {
		// Connected lazily under the lock. A failure leaves the field null, so the next call tries
		// again.
		if (launchService == null) {
			try {
				launchService = new TargetServiceLaunch(getDescriptor());
			} catch (IOException e) {
				throw error("launch", e); //$NON-NLS-1$
			}
		}
		return launchService;
	}

	public synchronized TargetServiceCntl getControlService() throws CoreException {
		if (controlService == null) {
			try {
				// The control and file services use the launch service's socket, so the launch
				// service connects first.
				controlService = new TargetServiceCntl(getLaunchService().getQConnSocket());
			} catch (IOException e) {
				throw error("control", e); //$NON-NLS-1$
			}
		}
		return controlService;
	}

	public synchronized TargetServiceFile getFileService() throws CoreException {
		if (fileService == null) {
			try {
				fileService = new TargetServiceFile(getLaunchService().getQConnSocket());
			} catch (IOException e) {
				throw error("file", e); //$NON-NLS-1$
			}
		}
		return fileService;
	}

	private IQConnDescriptor getDescriptor() throws CoreException {
		// Without a connection there is nothing to reach.
		if (targetConnection == null) {
			throw new CoreException(new Status(IStatus.ERROR, QDEDebugCorePlugin.PLUGIN_ID, "The launch has no target")); //$NON-NLS-1$
		}
		IQConnDescriptor descriptor = QDELaunchUtils.getQConnDescriptor(targetConnection);
		if (descriptor == null) {
			throw new CoreException(new Status(IStatus.ERROR, QDEDebugCorePlugin.PLUGIN_ID,
					"The target " + targetConnection.getName() + " has no target agent connection")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return descriptor;
	}

	private CoreException error(String service, IOException e) {
		// Only reached after getDescriptor succeeded under this lock, so targetConnection is not
		// null here.
		return new CoreException(new Status(IStatus.ERROR, QDEDebugCorePlugin.PLUGIN_ID,
				"Cannot reach the " + service + " service of the target " + targetConnection.getName() + ": " + e.getMessage(), e)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** Closes the connections to the target's services. */
	public synchronized void disposeServices() {
		// The file and control services close before the launch service whose socket they share.
		for (TargetBinary service : new TargetBinary[] { fileService, controlService, launchService }) {
			if (service != null) {
				service.dispose();
			}
		}
		// Cleared so that the next getter connects anew.
		fileService = null;
		controlService = null;
		launchService = null;
	}
}
