package com.alrarix.tools.ide.qde.debug.core.launch;

import java.io.File;

import com.google.common.base.Predicate;
import com.alrarix.tools.ide.qde.debug.core.IQNXProcess;
import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.utils.target.TargetServiceCntl;
import com.alrarix.tools.ide.utils.target.TargetServiceFile;
import com.alrarix.tools.ide.utils.target.TargetServiceLaunch;

import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.ILaunch;

/**
 * A launch of a program on a target: the project and program on the host, the target connection
 * and its services, the program on the target and its process, and the stage the launch reached.
 */
public interface IQDELaunch extends ILaunch {

	/** @return the C/C++ project the configuration names, or null */
	ICProject getProject();

	/** @return the program on the host, or null when the configuration names none that exists */
	File getLocalExecutable();

	/**
	 * The program's path on the target, null until set.
	 */
	IPath getRemoteExecutable();

	void setRemoteExecutable(IPath path);

	/** @return the id of the program's process on the target, -1 before it is known */
	int getTargetProcessId();

	/**
	 * renderProcessLabel shows this value. It stays -1 until set.
	 */
	void setTargetProcessId(int pid);

	/**
	 * The process the debugger works on, null until set.
	 */
	IQNXProcess getProcessToDebug();

	void setProcessToDebug(IQNXProcess process);

	/**
	 * Initially the connection the configuration names by target name, or null.
	 */
	ITargetConnection getTargetConnection();

	/**
	 * Setting a different connection closes the services of the previous one. The next service
	 * call connects to the new target.
	 */
	void setTargetConnection(ITargetConnection connection);

	/** @return the target's launch service, connected on first use */
	TargetServiceLaunch getLaunchService() throws CoreException;

	/** @return the target's control service, connected on first use */
	TargetServiceCntl getControlService() throws CoreException;

	/** @return the target's file service, connected on first use */
	TargetServiceFile getFileService() throws CoreException;

	/** @return which target processes may be picked to attach to, or null for any */
	Predicate<Object> getRemoteProcessSelectionFilter();

	/**
	 * Null lets any target process be picked.
	 */
	void setRemoteProcessSelectionFilter(Predicate<Object> filter);

	/** @return the last stage the launch passed, or null before the first */
	QDELaunchStage getLaunchStage();

	/**
	 * Moves the launch to the stage.
	 *
	 * @return false, changing nothing, when the launch already passed that stage or a later one
	 */
	boolean enterStage(QDELaunchStage stage);

	/** Ends what a failed launch left: its processes and its target services. */
	void cleanup();
}
