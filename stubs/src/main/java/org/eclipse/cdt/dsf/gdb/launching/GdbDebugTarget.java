// Stand-in for Eclipse CDT DSF-GDB's Debug view content (DSF's view model of a gdb launch): the
// debugged program as a debug target with its threads and their stack frames, which gdb lists
// while the program is stopped; resume, suspend and terminate go to the session's gdb.
package org.eclipse.cdt.dsf.gdb.launching;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.gdb.service.IGDBBackend;
import org.eclipse.cdt.dsf.gdb.service.command.GDBControl;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.model.DebugElement;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IRegisterGroup;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IStep;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IVariable;

public class GdbDebugTarget extends DebugElement implements IDebugTarget {

	public static final String MODEL_ID = "org.eclipse.cdt.dsf.gdb"; //$NON-NLS-1$
	private static final Pattern THREAD_ID = Pattern.compile("thread-id=\"(\\d+)\""); //$NON-NLS-1$
	private static final Pattern FRAME = Pattern.compile("frame=\\{([^}]*)\\}"); //$NON-NLS-1$
	private static final Pattern FIELD = Pattern.compile("(\\w[\\w-]*)=\"((?:[^\"\\\\]|\\\\.)*)\""); //$NON-NLS-1$

	private final GdbLaunch launch;
	private final IProcess process;
	private final DsfSession session;
	private final Map<String, Thread> threads = new ConcurrentHashMap<String, Thread>();
	private volatile boolean suspended = true;
	private volatile boolean terminated;

	public GdbDebugTarget(GdbLaunch launch, IProcess process) {
		super(null);
		this.launch = launch;
		this.process = process;
		this.session = launch.getSession();
		session.getExecutor().execute(() -> session.addServiceEventListener(this));
		// a program that is stopped when it is added shows its threads stopped
		CompletableFuture.runAsync(() -> {
			for (Thread t : suspended ? refreshThreads() : new ArrayList<Thread>()) {
				t.changed(DebugEvent.SUSPEND, DebugEvent.CLIENT_REQUEST);
			}
		});
		// however the program ends (its exit, its launch terminated while it is stopped), its threads go
		DebugPlugin.getDefault().addDebugEventListener(new IDebugEventSetListener() {
			@Override
			public void handleDebugEvents(DebugEvent[] events) {
				if (process.isTerminated()) {
					DebugPlugin.getDefault().removeDebugEventListener(this);
					if (!terminated) {
						eventDispatched((IRunControl.IExitedDMEvent) null);
					}
				}
			}
		});
	}

	@DsfServiceEventHandler
	public void eventDispatched(GDBControl.SuspendedEvent e) {
		suspended = true;
		String reason = e.getReason();
		int detail = reason != null && reason.startsWith("breakpoint") ? DebugEvent.BREAKPOINT : DebugEvent.CLIENT_REQUEST; //$NON-NLS-1$
		// gdb is asked for the threads off the session's thread, which hands on its answers
		CompletableFuture.runAsync(() -> {
			for (Thread t : refreshThreads()) {
				t.changed(DebugEvent.SUSPEND, detail);
			}
		});
	}

	@DsfServiceEventHandler
	public void eventDispatched(GDBControl.ResumedEvent e) {
		suspended = false;
		for (Thread t : threads.values()) {
			t.changed(DebugEvent.RESUME, DebugEvent.CLIENT_REQUEST);
		}
	}

	@DsfServiceEventHandler
	public void eventDispatched(IRunControl.IExitedDMEvent e) {
		terminated = true;
		threads.clear();
		fireTerminateEvent();
	}

	/** Asks gdb for its threads: those it lists, the ones already known kept. */
	private List<Thread> refreshThreads() {
		MIOutput out = command("-thread-list-ids"); //$NON-NLS-1$
		List<Thread> list = new ArrayList<Thread>();
		if (out != null) {
			Matcher m = THREAD_ID.matcher(out.getResults());
			while (m.find()) {
				list.add(threads.computeIfAbsent(m.group(1), Thread::new));
			}
		}
		threads.keySet().retainAll(list.stream().map(t -> t.id).toList());
		return list;
	}

	/** Sends an MI command to the session's gdb and waits (at most ten seconds) for its answer; null on failure. */
	MIOutput command(String operation, String... parameters) {
		IGDBControl control = session.getService(IGDBControl.class);
		if (control == null || terminated) {
			return null;
		}
		final CompletableFuture<MIOutput> answer = new CompletableFuture<MIOutput>();
		session.getExecutor().execute(() -> control.queueCommand(new MICommand<MIInfo>(control.getContext(), operation, parameters),
				new DataRequestMonitor<MIInfo>(ImmediateExecutor.getInstance(), null) {
					@Override
					protected void handleCompleted() {
						answer.complete(isSuccess() && getData() != null ? getData().getMIOutput() : null);
					}
				}));
		try {
			return session.getExecutor().isInExecutorThread() ? null : answer.get(10, TimeUnit.SECONDS);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public String getModelIdentifier() {
		return MODEL_ID;
	}

	@Override
	public IDebugTarget getDebugTarget() {
		return this;
	}

	@Override
	public GdbLaunch getLaunch() {
		return launch;
	}

	@Override
	public IProcess getProcess() {
		return process;
	}

	@Override
	public IThread[] getThreads() {
		if (terminated) {
			return new IThread[0];
		}
		if (suspended && threads.isEmpty() && !session.getExecutor().isInExecutorThread()) {
			refreshThreads();
		}
		return threads.values().stream().sorted((a, b) -> Integer.compare(Integer.parseInt(a.id), Integer.parseInt(b.id)))
				.toArray(IThread[]::new);
	}

	@Override
	public boolean hasThreads() {
		return !terminated;
	}

	@Override
	public String getName() {
		return process.getLabel();
	}

	@Override
	public boolean supportsBreakpoint(IBreakpoint breakpoint) {
		return false;
	}

	@Override
	public boolean canTerminate() {
		return !isTerminated();
	}

	@Override
	public boolean isTerminated() {
		return terminated || process.isTerminated();
	}

	@Override
	public void terminate() throws DebugException {
		launch.terminate();
	}

	@Override
	public boolean canResume() {
		return suspended && !isTerminated();
	}

	@Override
	public boolean canSuspend() {
		return !suspended && !isTerminated();
	}

	@Override
	public boolean isSuspended() {
		return suspended;
	}

	@Override
	public void resume() throws DebugException {
		command("-exec-continue"); //$NON-NLS-1$
	}

	@Override
	public void suspend() throws DebugException {
		IGDBBackend backend = session.getService(IGDBBackend.class);
		if (backend != null) {
			backend.interrupt();
		}
	}

	@Override
	public void breakpointAdded(IBreakpoint breakpoint) {
	}

	@Override
	public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta) {
	}

	@Override
	public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta) {
	}

	@Override
	public boolean canDisconnect() {
		return false;
	}

	@Override
	public void disconnect() throws DebugException {
	}

	@Override
	public boolean isDisconnected() {
		return false;
	}

	@Override
	public boolean supportsStorageRetrieval() {
		return false;
	}

	@Override
	public IMemoryBlock getMemoryBlock(long startAddress, long length) throws DebugException {
		return null;
	}

	/** A thread or stack frame of the program, which gdb runs on without stepping. */
	abstract static class Unsteppable extends DebugElement implements IStep {
		Unsteppable(IDebugTarget target) {
			super(target);
		}

		@Override
		public boolean canStepInto() {
			return false;
		}

		@Override
		public boolean canStepOver() {
			return false;
		}

		@Override
		public boolean canStepReturn() {
			return false;
		}

		@Override
		public boolean isStepping() {
			return false;
		}

		@Override
		public void stepInto() throws DebugException {
		}

		@Override
		public void stepOver() throws DebugException {
		}

		@Override
		public void stepReturn() throws DebugException {
		}
	}

	/** A thread of the debugged program, as gdb numbers it. */
	private final class Thread extends Unsteppable implements IThread {
		final String id;

		Thread(String id) {
			super(GdbDebugTarget.this);
			this.id = id;
		}

		void changed(int kind, int detail) {
			fireEvent(new DebugEvent(this, kind, detail));
		}

		@Override
		public String getModelIdentifier() {
			return MODEL_ID;
		}

		@Override
		public IStackFrame[] getStackFrames() {
			if (!isSuspended()) {
				return new IStackFrame[0];
			}
			MIOutput out = command("-stack-list-frames", "--thread", id); //$NON-NLS-1$ //$NON-NLS-2$
			List<IStackFrame> frames = new ArrayList<IStackFrame>();
			if (out != null) {
				Matcher m = FRAME.matcher(out.getResults());
				while (m.find()) {
					frames.add(new Frame(this, m.group(1)));
				}
			}
			return frames.toArray(new IStackFrame[0]);
		}

		@Override
		public boolean hasStackFrames() {
			return isSuspended();
		}

		@Override
		public int getPriority() {
			return 0;
		}

		@Override
		public IStackFrame getTopStackFrame() {
			IStackFrame[] frames = getStackFrames();
			return frames.length == 0 ? null : frames[0];
		}

		@Override
		public String getName() {
			return "Thread [" + id + "]" + (isSuspended() ? " (Suspended)" : " (Running)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}

		@Override
		public IBreakpoint[] getBreakpoints() {
			return new IBreakpoint[0];
		}

		@Override
		public boolean canResume() {
			return GdbDebugTarget.this.canResume();
		}

		@Override
		public boolean canSuspend() {
			return GdbDebugTarget.this.canSuspend();
		}

		@Override
		public boolean isSuspended() {
			return GdbDebugTarget.this.isSuspended();
		}

		@Override
		public void resume() throws DebugException {
			GdbDebugTarget.this.resume();
		}

		@Override
		public void suspend() throws DebugException {
			GdbDebugTarget.this.suspend();
		}

		@Override
		public boolean canTerminate() {
			return GdbDebugTarget.this.canTerminate();
		}

		@Override
		public boolean isTerminated() {
			return GdbDebugTarget.this.isTerminated();
		}

		@Override
		public void terminate() throws DebugException {
			GdbDebugTarget.this.terminate();
		}
	}

	/** A stack frame: its function and, where gdb knows them, its source file and line. */
	public static final class Frame extends Unsteppable implements IStackFrame {
		private final Thread thread;
		private final Map<String, String> fields = new ConcurrentHashMap<String, String>();

		Frame(Thread thread, String tuple) {
			super(thread.getDebugTarget());
			this.thread = thread;
			Matcher m = FIELD.matcher(tuple);
			while (m.find()) {
				fields.put(m.group(1), MIOutput.decode(m.group(2)));
			}
		}

		@Override
		public String getModelIdentifier() {
			return MODEL_ID;
		}

		/** @return the source file's full path, or its name, or null */
		public String getSourceName() {
			return fields.getOrDefault("fullname", fields.get("file")); //$NON-NLS-1$ //$NON-NLS-2$
		}

		@Override
		public String getName() {
			String file = fields.get("file"); //$NON-NLS-1$
			return fields.getOrDefault("func", "??") + "()" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ (file != null ? " at " + file + ":" + getLineNumber() : "") + " " + fields.getOrDefault("addr", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Frame f && f.thread == thread && f.fields.equals(fields);
		}

		@Override
		public int hashCode() {
			return fields.hashCode();
		}

		@Override
		public IThread getThread() {
			return thread;
		}

		@Override
		public IVariable[] getVariables() {
			return new IVariable[0];
		}

		@Override
		public boolean hasVariables() {
			return false;
		}

		@Override
		public int getLineNumber() {
			try {
				return Integer.parseInt(fields.getOrDefault("line", "-1")); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (NumberFormatException e) {
				return -1;
			}
		}

		@Override
		public int getCharStart() {
			return -1;
		}

		@Override
		public int getCharEnd() {
			return -1;
		}

		@Override
		public IRegisterGroup[] getRegisterGroups() {
			return new IRegisterGroup[0];
		}

		@Override
		public boolean hasRegisterGroups() {
			return false;
		}

		@Override
		public boolean canResume() {
			return thread.canResume();
		}

		@Override
		public boolean canSuspend() {
			return thread.canSuspend();
		}

		@Override
		public boolean isSuspended() {
			return thread.isSuspended();
		}

		@Override
		public void resume() throws DebugException {
			thread.resume();
		}

		@Override
		public void suspend() throws DebugException {
			thread.suspend();
		}

		@Override
		public boolean canTerminate() {
			return thread.canTerminate();
		}

		@Override
		public boolean isTerminated() {
			return thread.isTerminated();
		}

		@Override
		public void terminate() throws DebugException {
			thread.terminate();
		}
	}
}
