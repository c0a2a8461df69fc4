package com.alrarix.tools.ide.qde.debug.core.launch;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

/**
 * A tool that takes part in launches on a target (a profiler, for example), contributed on the
 * extension point com.alrarix.tools.ide.qde.debug.core.launchTools and enabled per launch
 * configuration in its Tools tab. It is told of each stage of the launch, in order, and may change
 * the configuration's working copy before the program starts.
 */
public interface IQDELaunchToolDelegate {

	/**
	 * Called once for each stage the launch enters, in QDELaunchStage order. A thrown
	 * CoreException skips the remaining delegates for that stage. The info's file path may be
	 * null.
	 */
	void stageAction(QDELaunchStage stage, ILaunch launch, ILaunchConfigurationWorkingCopy config,
			QDELaunchInformation info, IProgressMonitor progress) throws CoreException;

	/** @return whether the tool needs its runtime library on the target */
	boolean needsRuntime();
}
