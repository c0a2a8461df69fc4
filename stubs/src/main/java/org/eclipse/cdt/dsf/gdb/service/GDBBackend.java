// Stand-in for Eclipse CDT DSF-GDB's GDBBackend: starts the debugger that the launch
// configuration names (IGDBLaunchConfigurationConstants.ATTR_DEBUG_NAME, "gdb" by default) with
// the MI interpreter, in the project's folder, and stops it when the service shuts down.
package org.eclipse.cdt.dsf.gdb.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.debug.mi.core.IMILaunchConfigurationConstants;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.gdb.IGDBLaunchConfigurationConstants;
import org.eclipse.cdt.dsf.mi.service.IMIBackend;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;

public class GDBBackend extends AbstractDsfService implements IGDBBackend {

	private final ILaunchConfiguration config;
	private Process process;

	public GDBBackend(DsfSession session, ILaunchConfiguration lc) {
		super(session);
		this.config = lc;
	}

	protected ILaunchConfiguration getLaunchConfiguration() {
		return config;
	}

	@Override
	public void initialize(RequestMonitor rm) {
		List<String> command = new ArrayList<String>();
		command.add(getGDBPath().toOSString());
		command.add("--interpreter=mi2"); //$NON-NLS-1$
		command.add("-nx"); //$NON-NLS-1$
		command.add("-q"); //$NON-NLS-1$
		ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
		IPath folder = getProjectLocation();
		if (folder != null && folder.toFile().isDirectory()) {
			pb.directory(folder.toFile());
		}
		try {
			process = pb.start();
		} catch (IOException e) {
			rm.setStatus(new Status(IStatus.ERROR, "org.eclipse.cdt.dsf.gdb", //$NON-NLS-1$
					"Error starting the debugger " + command.get(0) + ": " + e.getMessage(), e)); //$NON-NLS-1$ //$NON-NLS-2$
			rm.done();
			return;
		}
		register(IMIBackend.class, IGDBBackend.class);
		super.initialize(rm);
	}

	@Override
	public void shutdown(RequestMonitor rm) {
		destroy();
		super.shutdown(rm);
	}

	@Override
	public IPath getGDBPath() {
		String name = IGDBLaunchConfigurationConstants.DEBUGGER_DEBUG_NAME_DEFAULT;
		try {
			name = config.getAttribute(IGDBLaunchConfigurationConstants.ATTR_DEBUG_NAME, name);
		} catch (CoreException e) {
			// the default debugger
		}
		return new Path(name.trim().isEmpty() ? IGDBLaunchConfigurationConstants.DEBUGGER_DEBUG_NAME_DEFAULT : name.trim());
	}

	@Override
	public IPath getProgramPath() {
		String program = null;
		try {
			program = config.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, (String) null);
		} catch (CoreException e) {
			// no program
		}
		if (program == null || program.trim().isEmpty()) {
			return null;
		}
		IPath path = new Path(program.trim());
		IPath folder = getProjectLocation();
		return path.isAbsolute() || folder == null ? path : folder.append(path);
	}

	@Override
	public List<String> getSharedLibraryPaths() throws CoreException {
		return config.getAttribute(IMILaunchConfigurationConstants.ATTR_DEBUGGER_SOLIB_PATH, new ArrayList<String>(0));
	}

	private IPath getProjectLocation() {
		try {
			String name = config.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, ""); //$NON-NLS-1$
			if (!name.isEmpty()) {
				IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
				return project.getLocation();
			}
		} catch (CoreException | IllegalStateException e) {
			// no workspace or no project: no folder
		}
		return null;
	}

	@Override
	public OutputStream getMIOutputStream() {
		return process.getOutputStream();
	}

	@Override
	public InputStream getMIInputStream() {
		return process.getInputStream();
	}

	@Override
	public Process getProcess() {
		return process;
	}

	/** Sends SIGINT to gdb, which stops the running program. */
	@Override
	public void interrupt() {
		if (process != null && process.isAlive()) {
			try {
				new ProcessBuilder("kill", "-INT", String.valueOf(process.pid())) //$NON-NLS-1$ //$NON-NLS-2$
						.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start().waitFor();
			} catch (IOException e) {
				// gdb is gone
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	@Override
	public void destroy() {
		if (process != null) {
			process.destroy();
		}
	}
}
