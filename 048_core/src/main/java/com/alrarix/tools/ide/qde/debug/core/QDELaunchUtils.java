package com.alrarix.tools.ide.qde.debug.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alrarix.tools.ide.qde.core.IQDELaunchConfigurationConstants;
import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunch;
import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunchToolDelegate;
import com.alrarix.tools.ide.qde.debug.core.launch.QDELaunchInformation;
import com.alrarix.tools.ide.qde.debug.core.launch.QDELaunchStage;
import com.alrarix.tools.ide.qde.debug.internal.core.dsf.QDELaunchSessionType;
import com.alrarix.tools.ide.target.core.ITargetConfiguration;
import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.qconn.core.IQconnTargetConfigurationConstants;
import com.alrarix.tools.ide.target.qconn.internal.core.QconnTargetConnection;
import com.alrarix.tools.ide.utils.target.IQConnDescriptor;
import com.alrarix.tools.ide.utils.target.QConnDescriptor;
import com.alrarix.tools.ide.utils.target.TargetServiceFile;

import org.eclipse.cdt.core.model.IBinary;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.debug.core.CDebugUtils;
import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.dsf.gdb.launching.LaunchUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;

/**
 * The steps that launches on a target share: telling tool delegates and participants about the
 * launch, the session type, the program, and copying files to the target.
 */
public class QDELaunchUtils {

	/** Extension point of the tools ("tool": id, name, delegate, tab). */
	public static final String LAUNCH_TOOLS_POINT = QDEDebugCorePlugin.PLUGIN_ID + ".launchTools"; //$NON-NLS-1$

	/** Extension point of the launch participants ("participant": id, class). */
	public static final String LAUNCH_PARTICIPANTS_POINT = QDEDebugCorePlugin.PLUGIN_ID + ".launchParticipants"; //$NON-NLS-1$

	/**
	 * Tells the delegates that the launch reached the stage, unless it already passed that stage
	 * or a later one.
	 */
	public static void notifyDelegates(ILaunchConfigurationWorkingCopy config, IQDELaunch launch, QDELaunchStage stage,
			List<IQDELaunchToolDelegate> delegates, IProgressMonitor monitor) throws CoreException {
		// The progress has one unit per delegate.
		SubMonitor progress = SubMonitor.convert(monitor, delegates == null ? 0 : delegates.size());
		// The stage is entered even when there are no delegates, so the launch records it anyway.
		// A stage already passed, or an earlier one, is reported to no one, which keeps each stage
		// to at most one report.
		if (!launch.enterStage(stage) || delegates == null) {
			return;
		}
		// A single info object is built and shared by all delegates. Its project is null when the
		// launch has no C/C++ project.
		QDELaunchInformation info = new QDELaunchInformation(
				launch.getProject() == null ? null : launch.getProject().getProject(), launch.getLocalExecutable());
		// Delegates run in list order. The first CoreException stops the rest and propagates, and
		// the stage stays entered.
		for (IQDELaunchToolDelegate delegate : delegates) {
			delegate.stageAction(stage, launch, config, info, progress.newChild(1));
		}
	}

	/** Tells every participant how the launch went; a participant's failure is logged. */
	public static void notifyParticipants(ILaunchConfiguration config, IQDELaunch launch,
			IQDELaunchParticipant.LaunchStage stage, ITargetConfiguration target, QDELaunchSessionType sessionType,
			IProgressMonitor monitor) {
		// Each call creates new participant instances.
		List<IQDELaunchParticipant> participants = getLaunchParticipants();
		SubMonitor progress = SubMonitor.convert(monitor, participants.size());
		for (IQDELaunchParticipant participant : participants) {
			// Catching here keeps one failing participant from keeping the others uninformed.
			try {
				participant.launchStage(stage, launch, config, target, sessionType, progress.newChild(1));
			} catch (CoreException | RuntimeException e) {
				QDEDebugCorePlugin.log(e);
			}
		}
	}

	/** @return the program arguments the participants add, in their order */
	public static List<String> getLaunchParticipantsArguments(IQDELaunch launch, ILaunchConfiguration config,
			QDELaunchSessionType sessionType) throws CoreException {
		// Unlike notifyParticipants, a CoreException from any participant aborts the collection
		// and propagates. A null list adds nothing.
		List<String> result = new ArrayList<String>();
		for (IQDELaunchParticipant participant : getLaunchParticipants()) {
			List<String> args = participant.getArguments(launch, config, sessionType);
			if (args != null) {
				result.addAll(args);
			}
		}
		return result;
	}

	/** @return the contributed launch participants */
	public static List<IQDELaunchParticipant> getLaunchParticipants() {
		List<IQDELaunchParticipant> result = new ArrayList<IQDELaunchParticipant>();
		for (IConfigurationElement element : getConfigurationElements(LAUNCH_PARTICIPANTS_POINT)) {
			// Elements of any other name are ignored. A class that cannot be created, or does not
			// implement the interface, is logged and skipped.
			if ("participant".equals(element.getName())) { //$NON-NLS-1$
				try {
					result.add((IQDELaunchParticipant) element.createExecutableExtension("class")); //$NON-NLS-1$
				} catch (CoreException | ClassCastException e) {
					QDEDebugCorePlugin.log(e);
				}
			}
		}
		return result;
	}

	/** @return the contributed tools ("tool" elements) */
	public static List<IConfigurationElement> getLaunchTools() {
		List<IConfigurationElement> result = new ArrayList<IConfigurationElement>();
		for (IConfigurationElement element : getConfigurationElements(LAUNCH_TOOLS_POINT)) {
			// A tool without an id is left out, since configurations enable tools by id.
			if ("tool".equals(element.getName()) && element.getAttribute("id") != null) { //$NON-NLS-1$ //$NON-NLS-2$
				result.add(element);
			}
		}
		return result;
	}

	/** @return new delegates of the tools the configuration enables, in the order they were contributed */
	public static List<IQDELaunchToolDelegate> getToolDelegates(ILaunchConfiguration config) throws CoreException {
		// ATTR_TOOLS lists the ids of the enabled tools. A configuration without it enables none.
		List<String> enabled = config.getAttribute(IQDELaunchConfigurationConstants.ATTR_TOOLS, Collections.<String>emptyList());
		List<IQDELaunchToolDelegate> result = new ArrayList<IQDELaunchToolDelegate>();
		for (IConfigurationElement tool : getLaunchTools()) {
			// An enabled tool without a delegate is skipped. A delegate that cannot be created
			// makes the whole call fail.
			if (enabled.contains(tool.getAttribute("id")) && tool.getAttribute("delegate") != null) { //$NON-NLS-1$ //$NON-NLS-2$
				result.add((IQDELaunchToolDelegate) tool.createExecutableExtension("delegate")); //$NON-NLS-1$
			}
		}
		return result;
	}

	private static IConfigurationElement[] getConfigurationElements(String point) {
		// Without an extension registry (the platform not running) every lookup yields no
		// elements.
		return Platform.getExtensionRegistry() == null ? new IConfigurationElement[0]
				: Platform.getExtensionRegistry().getConfigurationElementsFor(point);
	}

	/**
	 * @return the kind of session: a run, a debug or profile session that starts the program, or
	 *         one that attaches to a running program (start mode "attach")
	 */
	public static QDELaunchSessionType getSessionType(ILaunchConfiguration config, String mode) {
		boolean attach = false;
		// An unreadable start mode counts as starting the program.
		try {
			attach = ICDTLaunchConfigurationConstants.DEBUGGER_MODE_ATTACH.equals(
					config.getAttribute(ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_START_MODE, "")); //$NON-NLS-1$
		} catch (CoreException e) {
			// a started program
		}
		if (ILaunchManager.DEBUG_MODE.equals(mode)) {
			return attach ? QDELaunchSessionType.DEBUGATTACH : QDELaunchSessionType.DEBUG;
		}
		if (ILaunchManager.PROFILE_MODE.equals(mode)) {
			return attach ? QDELaunchSessionType.PROFILEATTACH : QDELaunchSessionType.PROFILE;
		}
		// Any mode other than debug and profile gives a run session, and the attach setting is
		// then ignored.
		return QDELaunchSessionType.RUN;
	}

	/** @return whether the debugger reaches the target over a serial port rather than its agent */
	public static boolean isSerialDebug(ILaunchConfiguration config) {
		try {
			// A blank or whitespace-only port means the debugger goes through the agent.
			return !config.getAttribute(IQDELaunchConfigurationConstants.ATTR_DEBUG_SERIAL_PORT, "").trim().isEmpty(); //$NON-NLS-1$
		} catch (CoreException e) {
			return false;
		}
	}

	public static ICProject getCProject(ILaunchConfiguration config) throws CoreException {
		return CDebugUtils.getCProject(config);
	}

	/** @return the configuration's program as a binary of its project, or null when the project does not know it */
	public static IBinary getLaunchBinary(ILaunchConfiguration config) throws CoreException {
		ICProject project = getCProject(config);
		if (project == null) {
			return null;
		}
		IPath path = LaunchUtils.verifyProgramPath(config, project);
		IPath location = project.getProject().getLocation();
		// findElement takes a project-relative path. For example, location /ws/proj and program
		// /ws/proj/Debug/app give Debug/app. The device is cleared because removing segments keeps
		// it.
		if (location != null && location.isPrefixOf(path)) {
			path = path.removeFirstSegments(location.segmentCount()).setDevice(null);
		}
		ICElement element = project.findElement(path);
		return element instanceof IBinary ? (IBinary) element : null;
	}

	/** @return "program on target pid n" for the launch's program on the target */
	public static String renderProcessLabel(IQDELaunch launch) {
		IPath remote = launch.getRemoteExecutable();
		// The name falls back from the program on the target, to the host file, to the
		// configuration's name.
		String program = remote != null ? remote.lastSegment()
				: launch.getLocalExecutable() != null ? launch.getLocalExecutable().getName() : launch.getLaunchConfiguration().getName();
		String target = launch.getTargetConnection() == null ? "?" : launch.getTargetConnection().getName(); //$NON-NLS-1$
		// The process id is -1 before it is known, giving for example "app on board pid -1".
		return program + " on " + target + " pid " + launch.getTargetProcessId(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return where the target's agent listens: a target-agent connection's own descriptor, else
	 *         the host name and port of the target's configuration; null when it has no host name
	 */
	public static IQConnDescriptor getQConnDescriptor(ITargetConnection connection) {
		if (connection instanceof QconnTargetConnection) {
			return ((QconnTargetConnection) connection).getQConnDescriptor();
		}
		ITargetConfiguration config = connection.getTargetConfiguration();
		// Without a configuration, or with an empty host name, there is no descriptor. The port
		// defaults to 8000 and is narrowed to int.
		String host = config == null ? "" : config.getAttribute(IQconnTargetConfigurationConstants.HOSTNAME, ""); //$NON-NLS-1$ //$NON-NLS-2$
		return host.isEmpty() ? null
				: new QConnDescriptor(connection.getName(), host, (int) config.getAttribute(IQconnTargetConfigurationConstants.PORT, 8000), false);
	}

	public static TargetServiceFile getFileService(IQDELaunch launch) throws CoreException {
		return launch.getFileService();
	}

	/**
	 * Copies a host file to the target, replacing what is there; the copy is executable when the
	 * host file is.
	 */
	public static void transferFile(TargetServiceFile fileService, File hostFile, IPath targetPath, IProgressMonitor monitor)
			throws CoreException {
		// One unit per 8192-byte buffer, at least 1. A 20000-byte file gives 2 units but takes
		// three reads.
		SubMonitor progress = SubMonitor.convert(monitor, (int) Math.max(1, hostFile.length() / 8192));
		try (InputStream in = new FileInputStream(hostFile)) {
			// The modes are Java octal literals: rwxr-xr-x for an executable host file, rw-r--r--
			// otherwise. The target file is created before the first read.
			TargetServiceFile.TargetFileDescriptor fd = fileService.creat(targetPath.toString(), hostFile.canExecute() ? 0755 : 0644);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					// Cancelling between writes leaves on the target what was written so far.
					if (progress.isCanceled()) {
						throw new CoreException(Status.CANCEL_STATUS);
					}
					fileService.write(fd, buffer, 0, n);
					progress.worked(1);
				}
			} finally {
				// The target file is closed on success, on cancel and on a failed write, before
				// the host stream closes.
				fd.close();
			}
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, QDEDebugCorePlugin.PLUGIN_ID,
					"Cannot copy " + hostFile + " to the target's " + targetPath + ": " + e.getMessage(), e)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}
}
