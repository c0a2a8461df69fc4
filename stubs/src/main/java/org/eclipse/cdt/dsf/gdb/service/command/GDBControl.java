// Stand-in for Eclipse CDT DSF-GDB's GDBControl: sends MI commands to the session's gdb, each with
// a token, and completes each command's monitor with gdb's answer (an error answer gives an error
// status). Target output, the program's stops and runs and its exit, as gdb reports them, become
// session events.
package org.eclipse.cdt.dsf.gdb.service.command;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.AbstractDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControl;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.debug.service.command.ICommandResult;
import org.eclipse.cdt.dsf.mi.service.IMIBackend;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;

public class GDBControl extends AbstractDsfService implements IGDBControl {

	private static final String PLUGIN_ID = "org.eclipse.cdt.dsf.gdb"; //$NON-NLS-1$
	private static final Pattern EXIT_CODE = Pattern.compile("exit-code=\"([0-7]+)\""); //$NON-NLS-1$
	private static final Pattern SIGNAL = Pattern.compile("reason=\"exited-signalled\""); //$NON-NLS-1$

	private final ILaunchConfiguration config;
	private final CommandFactory commandFactory;
	private final ControlContext context;
	private final Map<Integer, Pending<?>> pending = new ConcurrentHashMap<Integer, Pending<?>>();
	private final AtomicInteger nextToken = new AtomicInteger(1);
	private IMIBackend backend;
	private volatile boolean ended;

	public GDBControl(DsfSession session, ILaunchConfiguration config, CommandFactory factory) {
		super(session);
		this.config = config;
		this.commandFactory = factory;
		this.context = new ControlContext(session.getId());
	}

	protected ILaunchConfiguration getLaunchConfiguration() {
		return config;
	}

	public CommandFactory getCommandFactory() {
		return commandFactory;
	}

	@Override
	public ICommandControlDMContext getContext() {
		return context;
	}

	@Override
	public void initialize(RequestMonitor rm) {
		backend = getServicesTracker().getService(IMIBackend.class);
		if (backend == null || backend.getProcess() == null) {
			rm.setStatus(new Status(IStatus.ERROR, PLUGIN_ID, "The debugger is not running")); //$NON-NLS-1$
			rm.done();
			return;
		}
		Thread reader = new Thread(this::readOutput, "gdb output " + getSession().getId()); //$NON-NLS-1$
		reader.setDaemon(true);
		reader.start();
		register(ICommandControl.class, ICommandControlService.class, IGDBControl.class);
		super.initialize(rm);
	}

	@Override
	public <V extends ICommandResult> void queueCommand(ICommand<V> command, DataRequestMonitor<V> rm) {
		if (!(command instanceof MICommand)) {
			rm.setStatus(new Status(IStatus.ERROR, PLUGIN_ID, "Not an MI command: " + command)); //$NON-NLS-1$
			rm.done();
			return;
		}
		if (ended) {
			rm.setStatus(new Status(IStatus.ERROR, PLUGIN_ID, "The debugger has exited")); //$NON-NLS-1$
			rm.done();
			return;
		}
		int token = nextToken.getAndIncrement();
		pending.put(token, new Pending<V>(command, rm));
		// gdb may have exited after the check above and before its reader failed what was pending.
		if (ended) {
			Pending<?> p = pending.remove(token);
			if (p != null) {
				p.fail();
			}
			return;
		}
		String line = token + ((MICommand<?>) command).getCommandString() + "\n"; //$NON-NLS-1$
		try {
			OutputStream out = backend.getMIOutputStream();
			synchronized (out) {
				out.write(line.getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
		} catch (IOException e) {
			pending.remove(token);
			rm.setStatus(new Status(IStatus.ERROR, PLUGIN_ID, "Cannot send to the debugger: " + e.getMessage(), e)); //$NON-NLS-1$
			rm.done();
		}
	}

	/**
	 * Asks gdb to exit and completes the monitor when it has; gdb is killed if it is still there
	 * after two seconds.
	 */
	@Override
	public void terminate(final RequestMonitor rm) {
		final Process process = backend == null ? null : backend.getProcess();
		if (process == null || !process.isAlive()) {
			rm.done();
			return;
		}
		queueCommand(commandFactory.createMIGDBExit(context), new DataRequestMonitor<MIInfo>(getExecutor(), null) {
			@Override
			protected void handleCompleted() {
				process.onExit().orTimeout(2, TimeUnit.SECONDS).whenComplete((p, e) -> {
					if (e != null) {
						backend.destroy();
					}
					rm.done();
				});
			}
		});
	}

	private void readOutput() {
		List<String> streams = new ArrayList<String>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(backend.getMIInputStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.isEmpty() || line.startsWith("(gdb)")) { //$NON-NLS-1$
					continue;
				}
				char kind = line.charAt(0);
				if (kind == '~' || kind == '&') {
					streams.add(decodeStream(line));
				} else if (kind == '@') {
					getSession().dispatchEvent(new TargetOutputEvent(decodeStream(line)));
				} else if (line.startsWith("*stopped") && line.contains("reason=\"exited")) { //$NON-NLS-1$ //$NON-NLS-2$
					Matcher m = EXIT_CODE.matcher(line);
					int code = m.find() ? Integer.parseInt(m.group(1), 8) : SIGNAL.matcher(line).find() ? -1 : 0;
					// These event classes exist only in this stub; CDT reports a stop as
					// MIStoppedEvent and the program's exit as MIInferiorExitEvent.
					getSession().dispatchEvent(new ExitedEvent(new ContainerContext(getSession().getId(), "exited"), code)); //$NON-NLS-1$
				} else if (line.startsWith("*stopped")) { //$NON-NLS-1$
					getSession().dispatchEvent(new SuspendedEvent(new MIOutput("stopped", line.substring(line.indexOf(',') + 1), streams).getValue("reason"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				} else if (line.startsWith("*running")) { //$NON-NLS-1$
					getSession().dispatchEvent(new ResumedEvent());
				} else {
					// Only tokened result records reach this branch; notification records such as
					// "=thread-created" are dropped, whereas CDT turns them into events.
					int caret = line.indexOf('^');
					if (caret > 0 && line.substring(0, caret).chars().allMatch(Character::isDigit)) {
						int comma = line.indexOf(',', caret);
						String resultClass = comma < 0 ? line.substring(caret + 1) : line.substring(caret + 1, comma);
						String results = comma < 0 ? "" : line.substring(comma + 1); //$NON-NLS-1$
						Pending<?> p = pending.remove(Integer.valueOf(line.substring(0, caret)));
						if (p != null) {
							p.complete(new MIOutput(resultClass, results, streams));
						}
						streams = new ArrayList<String>();
					}
				}
			}
		} catch (IOException e) {
			// gdb is gone
		}
		ended = true;
		for (Integer token : new ArrayList<Integer>(pending.keySet())) {
			Pending<?> p = pending.remove(token);
			if (p != null) {
				p.fail();
			}
		}
	}

	private static String decodeStream(String line) {
		String body = line.substring(1);
		if (body.startsWith("\"")) { //$NON-NLS-1$
			body = body.substring(1, MIOutput.endOfString(body, 0));
		}
		return MIOutput.decode(body);
	}

	private static final class Pending<V extends ICommandResult> {
		final ICommand<V> command;
		final DataRequestMonitor<V> rm;

		Pending(ICommand<V> command, DataRequestMonitor<V> rm) {
			this.command = command;
			this.rm = rm;
		}

		@SuppressWarnings("unchecked")
		void complete(MIOutput output) {
			MIInfo info = ((MICommand<?>) command).getResult(output);
			rm.setData((V) info);
			if (info.isError()) {
				rm.setStatus(new Status(IStatus.ERROR, PLUGIN_ID, command + ": " + info.getErrorMsg())); //$NON-NLS-1$
			}
			rm.done();
		}

		void fail() {
			rm.setStatus(new Status(IStatus.ERROR, PLUGIN_ID, command + ": the debugger has exited")); //$NON-NLS-1$
			rm.done();
		}
	}

	private static final class ControlContext extends AbstractDMContext implements ICommandControlDMContext {
		ControlContext(String sessionId) {
			super(sessionId, "gdb"); //$NON-NLS-1$
		}
	}

	/** The context of the program that gdb debugs. */
	public static final class ContainerContext extends AbstractDMContext implements IRunControl.IContainerDMContext {
		public ContainerContext(String sessionId, Object key) {
			super(sessionId, key);
		}
	}

	/** The program that gdb debugs has exited with the code (-1 when a signal ended it). */
	public static final class ExitedEvent implements IRunControl.IExitedDMEvent {
		private final IRunControl.IExecutionDMContext context;
		private final int exitCode;

		public ExitedEvent(IRunControl.IExecutionDMContext context, int exitCode) {
			this.context = context;
			this.exitCode = exitCode;
		}

		@Override
		public IRunControl.IExecutionDMContext getDMContext() {
			return context;
		}

		public int getExitCode() {
			return exitCode;
		}
	}

	/** The debugged program has stopped, for the reason gdb gave (null when it gave none). */
	public static final class SuspendedEvent {
		private final String reason;

		public SuspendedEvent(String reason) {
			this.reason = reason;
		}

		public String getReason() {
			return reason;
		}
	}

	/** The debugged program runs again. */
	public static final class ResumedEvent {
	}

	/** Text the debugged program wrote, as gdb reported it. */
	public static final class TargetOutputEvent {
		private final String text;

		public TargetOutputEvent(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}
	}
}
