// Stand-in for Eclipse CDT DSF-GDB's GdbLaunch: a launch with its DSF session. Terminating it
// shuts the session down (gdb through its command control, then the services in reverse order)
// before its processes are terminated; the debugged program's exit shuts it down too. The debugged
// program's threads and stack frames show in the Debug view through its debug target
// (GdbDebugTarget).
package org.eclipse.cdt.dsf.gdb.launching;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.cdt.dsf.concurrent.DefaultDsfExecutor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.IDsfDebugServicesFactory;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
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
	private volatile boolean terminating;

	public GdbLaunch(ILaunchConfiguration launchConfiguration, String mode, ISourceLocator locator) {
		super(launchConfiguration, mode, locator);
		executor = new DefaultDsfExecutor("DSF session"); //$NON-NLS-1$
		session = DsfSession.startSession(executor, "org.eclipse.cdt.dsf.gdb"); //$NON-NLS-1$
		executor.execute(() -> session.addServiceEventListener(this));
	}

	/**
	 * The program gdb debugs has exited: the session ends, as gdb's auto-terminate ends it, unless
	 * the launch is already terminating.
	 */
	@DsfServiceEventHandler
	public void eventDispatched(IRunControl.IExitedDMEvent e) {
		if (!terminating) {
			terminating = true;
			shutdownSession(new RequestMonitor(ImmediateExecutor.getInstance(), null));
		}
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

	/**
	 * Adds the debugger process; its streams belong to the session, so the debug platform gets
	 * the process without them (it reads a process's output whatever the process attributes say).
	 */
	public IProcess addDebuggerProcess(final Process process, String label) {
		return DebugPlugin.newProcess(this, new Process() {
			@Override
			public OutputStream getOutputStream() {
				return OutputStream.nullOutputStream();
			}

			@Override
			public InputStream getInputStream() {
				return InputStream.nullInputStream();
			}

			@Override
			public InputStream getErrorStream() {
				return InputStream.nullInputStream();
			}

			@Override
			public int waitFor() throws InterruptedException {
				return process.waitFor();
			}

			@Override
			public int exitValue() {
				return process.exitValue();
			}

			@Override
			public void destroy() {
				process.destroy();
			}

			@Override
			public ProcessHandle toHandle() {
				return process.toHandle();
			}
		}, label);
	}

	/** Adds the debugged program, whose output the console shows, and its threads and stack frames. */
	public IProcess addInferiorProcess(Process process, String label) {
		IProcess inferior = DebugPlugin.newProcess(this, process, label);
		addDebugTarget(new GdbDebugTarget(this, inferior));
		return inferior;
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
	 * thread, which does the shutdown), then terminates the processes; once (its debug target
	 * terminates the launch it belongs to).
	 */
	@Override
	public void terminate() throws DebugException {
		if (terminating) {
			return;
		}
		terminating = true;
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
