package com.alrarix.tools.ide.qde.debug.core;

import java.util.List;

import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunch;
import com.alrarix.tools.ide.qde.debug.internal.core.dsf.QDELaunchSessionType;
import com.alrarix.tools.ide.target.core.ITargetConfiguration;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Takes part in every launch on a target (contributed on the extension point
 * com.alrarix.tools.ide.qde.debug.core.launchParticipants): adds program arguments and is told how
 * the launch ended and when its session terminates.
 */
public interface IQDELaunchParticipant {

	/**
	 * notifyParticipants passes one of these stages. A failure of one participant is logged and
	 * does not stop the others.
	 */
	enum LaunchStage {
		/** The program was started on the target. */
		FINISHED,
		/** The launch failed or was canceled. */
		ABORTED,
		/** The debug session is terminating. */
		TERMINATED
	}

	/** @return the arguments to add to the program's command line */
	List<String> getArguments(IQDELaunch launch, ILaunchConfiguration config, QDELaunchSessionType sessionType)
			throws CoreException;

	/**
	 * Exceptions thrown here are logged by notifyParticipants and never reach the launch.
	 */
	void launchStage(LaunchStage stage, IQDELaunch launch, ILaunchConfiguration config, ITargetConfiguration target,
			QDELaunchSessionType sessionType, IProgressMonitor monitor) throws CoreException;
}
