// Stand-in for Eclipse CDT DSF-GDB's GdbDebugServicesFactory: creates the gdb session's backend,
// command control and processes services; subclasses pick the classes.
package org.eclipse.cdt.dsf.gdb.service;

import org.eclipse.cdt.dsf.debug.service.IDsfDebugServicesFactory;
import org.eclipse.cdt.dsf.debug.service.IProcesses;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControl;
import org.eclipse.cdt.dsf.gdb.service.command.GDBControl;
import org.eclipse.cdt.dsf.mi.service.IMIBackend;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.ILaunchConfiguration;

public class GdbDebugServicesFactory implements IDsfDebugServicesFactory {

	private final String version;

	public GdbDebugServicesFactory(String version) {
		this.version = version;
	}

	/** @return the version of the gdb the services are for */
	public String getVersion() {
		return version;
	}

	/** Creates a backend, command control or processes service; the optional argument is the launch configuration. */
	@Override
	public <V> V createService(Class<V> clazz, DsfSession session, Object... optionalArguments) {
		ILaunchConfiguration config = null;
		for (Object arg : optionalArguments) {
			if (arg instanceof ILaunchConfiguration) {
				config = (ILaunchConfiguration) arg;
			}
		}
		Object service = null;
		if (IMIBackend.class.isAssignableFrom(clazz)) {
			service = createBackendGDBService(session, config);
		} else if (ICommandControl.class.isAssignableFrom(clazz)) {
			service = createCommandControl(session, config);
		} else if (IProcesses.class.isAssignableFrom(clazz)) {
			service = createProcessesService(session);
		}
		return clazz.isInstance(service) ? clazz.cast(service) : null;
	}

	protected IMIBackend createBackendGDBService(DsfSession session, ILaunchConfiguration lc) {
		return new GDBBackend(session, lc);
	}

	protected ICommandControl createCommandControl(DsfSession session, ILaunchConfiguration config) {
		return new GDBControl(session, config, new CommandFactory());
	}

	/**
	 * This stub always gives GDBProcesses and ignores the version, unlike CDT, which picks a class
	 * such as GDBProcesses_7_0 by gdb version.
	 */
	protected IProcesses createProcessesService(DsfSession session) {
		return new GDBProcesses(session);
	}
}
