// Stand-in for Eclipse CDT DSF-GDB's ServicesLaunchSequence: creates the session's services with
// the launch's services factory and starts them in order (backend, command control, processes);
// a service that fails to start rolls back those started before it.
package org.eclipse.cdt.dsf.gdb.launching;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Sequence;
import org.eclipse.cdt.dsf.debug.service.IProcesses;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControl;
import org.eclipse.cdt.dsf.mi.service.IMIBackend;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.service.IDsfService;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ServicesLaunchSequence extends Sequence {

	private final DsfSession session;
	private final GdbLaunch launch;

	public ServicesLaunchSequence(DsfSession session, GdbLaunch launch, RequestMonitor rm) {
		super(session.getExecutor(), rm);
		this.session = session;
		this.launch = launch;
	}

	@Override
	public Step[] getSteps() {
		// Only three services start here, while the CDT sequence also starts run control, stack,
		// breakpoints and the other debug services.
		return new Step[] { new ServiceStep(IMIBackend.class), new ServiceStep(ICommandControl.class),
				new ServiceStep(IProcesses.class) };
	}

	private final class ServiceStep extends Step {
		private final Class<? extends IDsfService> type;
		private IDsfService service;

		ServiceStep(Class<? extends IDsfService> type) {
			this.type = type;
		}

		@Override
		public void execute(RequestMonitor rm) {
			service = launch.getServiceFactory().createService(type, session, launch.getLaunchConfiguration());
			if (service == null) {
				rm.setStatus(new Status(IStatus.ERROR, "org.eclipse.cdt.dsf.gdb", "No " + type.getSimpleName() + " service")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				rm.done();
				return;
			}
			service.initialize(rm);
		}

		@Override
		public void rollBack(RequestMonitor rm) {
			service.shutdown(rm);
		}
	}
}
