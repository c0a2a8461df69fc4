package com.alrarix.tools.ide.qde.debug.internal.core;

import java.io.File;

import com.google.common.base.Predicate;
import com.alrarix.tools.ide.qde.debug.core.IQNXProcess;
import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunch;
import com.alrarix.tools.ide.qde.debug.core.launch.QDELaunchStage;
import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.utils.target.TargetServiceCntl;
import com.alrarix.tools.ide.utils.target.TargetServiceFile;
import com.alrarix.tools.ide.utils.target.TargetServiceLaunch;

import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.ISourceLocator;

/**
 * A launch that runs a program on a target (no debugger). Terminating it ends its processes and
 * closes its target services.
 */
public class QDELaunch extends Launch implements IQDELaunch {

	/**
	 * Holds the target services this launch closes when it terminates.
	 */
	private final QDELaunchState state;

	public QDELaunch(ILaunchConfiguration launchConfiguration, String mode, ISourceLocator locator) {
		super(launchConfiguration, mode, locator);
		// Reads the configuration's project and target now. A failure is logged and leaves them
		// null.
		state = new QDELaunchState(launchConfiguration);
	}

	@Override
	public void terminate() throws DebugException {
		try {
			super.terminate();
		} finally {
			// Runs even when terminating the processes fails, so the target connections are always
			// closed.
			state.disposeServices();
		}
	}

	@Override
	public void cleanup() {
		try {
			// The full terminate, including closing the services, runs here.
			terminate();
		} catch (DebugException e) {
			// what could be ended is ended
		}
	}

	@Override
	public ICProject getProject() {
		return state.getProject();
	}

	@Override
	public File getLocalExecutable() {
		return state.getLocalExecutable();
	}

	@Override
	public IPath getRemoteExecutable() {
		return state.getRemoteExecutable();
	}

	@Override
	public void setRemoteExecutable(IPath path) {
		state.setRemoteExecutable(path);
	}

	@Override
	public int getTargetProcessId() {
		return state.getTargetProcessId();
	}

	@Override
	public void setTargetProcessId(int pid) {
		state.setTargetProcessId(pid);
	}

	@Override
	public IQNXProcess getProcessToDebug() {
		return state.getProcessToDebug();
	}

	@Override
	public void setProcessToDebug(IQNXProcess process) {
		state.setProcessToDebug(process);
	}

	@Override
	public ITargetConnection getTargetConnection() {
		return state.getTargetConnection();
	}

	@Override
	public void setTargetConnection(ITargetConnection connection) {
		state.setTargetConnection(connection);
	}

	@Override
	public TargetServiceLaunch getLaunchService() throws CoreException {
		return state.getLaunchService();
	}

	@Override
	public TargetServiceCntl getControlService() throws CoreException {
		return state.getControlService();
	}

	@Override
	public TargetServiceFile getFileService() throws CoreException {
		return state.getFileService();
	}

	@Override
	public Predicate<Object> getRemoteProcessSelectionFilter() {
		return state.getRemoteProcessSelectionFilter();
	}

	@Override
	public void setRemoteProcessSelectionFilter(Predicate<Object> filter) {
		state.setRemoteProcessSelectionFilter(filter);
	}

	@Override
	public QDELaunchStage getLaunchStage() {
		return state.getLaunchStage();
	}

	@Override
	public boolean enterStage(QDELaunchStage stage) {
		// Stages only move forward.
		return state.enterStage(stage);
	}
}
