// Stand-in for Eclipse CDT DSF-GDB's GdbLaunch: a launch with its DSF session. Terminating it
// shuts the session down (gdb through its command control, then the services in reverse order)
// before its processes are terminated.
package org.eclipse.cdt.dsf.gdb.launching;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.cdt.dsf.concurrent.DefaultDsfExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.IDsfDebugServicesFactory;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.service.IDsfService;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.ISourceLocator;

public class GdbLaunch extends Launch {

	private final DefaultDsfExecutor executor;
	private final DsfSession session;
	private IDsfDebugServicesFactory serviceFactory;

	public GdbLaunch(ILaunchConfiguration launchConfiguration, String mode, ISourceLocator locator) {
		super(launchConfiguration, mode, locator);
		executor = new DefaultDsfExecutor("DSF session"); //$NON-NLS-1$
		session = DsfSession.startSession(executor, "org.eclipse.cdt.dsf.gdb"); //$NON-NLS-1$
	}

	public DsfSession getSession() {
		return session;
	}

	public void setServiceFactory(IDsfDebugServicesFactory factory) {
		serviceFactory = factory;
	}

	public IDsfDebugServicesFactory getServiceFactory() {
		return serviceFactory;
	}

	/** Adds the debugger process; its output belongs to the session, so the console does not read it. */
	public IProcess addDebuggerProcess(Process process, String label) {
		Map<String, String> attributes = new HashMap<String, String>();
		attributes.put(DebugPlugin.ATTR_CAPTURE_OUTPUT, Boolean.FALSE.toString());
		return DebugPlugin.newProcess(this, process, label, attributes);
	}

	/** Adds the debugged program, whose output the console shows. */
	public IProcess addInferiorProcess(Process process, String label) {
		return DebugPlugin.newProcess(this, process, label);
	}

	/** Ends gdb and the session's services, then the session. */
	public void shutdownSession(final RequestMonitor rm) {
		if (!session.isActive()) {
			rm.done();
			return;
		}
		executor.execute(() -> {
			RequestMonitor services = new RequestMonitor(executor, null) {
				@Override
				protected void handleCompleted() {
					List<IDsfService> list = new ArrayList<IDsfService>(session.getServices());
					Collections.reverse(list);
					shutdownServices(list, rm);
				}
			};
			IGDBControl control = session.getService(IGDBControl.class);
			if (control != null) {
				control.terminate(services);
			} else {
				services.done();
			}
		});
	}

	private void shutdownServices(final List<IDsfService> services, final RequestMonitor rm) {
		if (services.isEmpty()) {
			DsfSession.endSession(session);
			rm.done();
			executor.shutdown();
			return;
		}
		services.remove(0).shutdown(new RequestMonitor(executor, null) {
			@Override
			protected void handleCompleted() {
				shutdownServices(services, rm);
			}
		});
	}

	@Override
	public boolean canTerminate() {
		return session.isActive() || super.canTerminate();
	}

	/**
	 * Shuts the session down, waiting at most five seconds (not at all on the session's own
	 * thread, which does the shutdown), then terminates the processes.
	 */
	@Override
	public void terminate() throws DebugException {
		if (executor.isInExecutorThread()) {
			shutdownSession(new RequestMonitor(Runnable::run, null));
			super.terminate();
			return;
		}
		final CountDownLatch latch = new CountDownLatch(1);
		shutdownSession(new RequestMonitor(Runnable::run, null) {
			@Override
			protected void handleCompleted() {
				latch.countDown();
			}
		});
		try {
			latch.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		super.terminate();
	}
}
