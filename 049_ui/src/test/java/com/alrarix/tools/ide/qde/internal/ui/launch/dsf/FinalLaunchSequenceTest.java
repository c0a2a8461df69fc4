package com.alrarix.tools.ide.qde.internal.ui.launch.dsf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.alrarix.tools.ide.qde.core.IQDELaunchConfigurationConstants;
import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunchToolDelegate;
import com.alrarix.tools.ide.qde.debug.internal.core.dsf.QDEDSFGdbDebugServiceFactory;
import com.alrarix.tools.ide.qde.debug.internal.core.dsf.QDELaunchSessionType;

import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DefaultDsfExecutor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitorWithProgress;
import org.eclipse.cdt.dsf.debug.service.IProcesses;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControl;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.IMIBackend;
import org.eclipse.cdt.dsf.mi.service.command.commands.CLICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.service.IDsfService;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The final launch sequence against the gdb installed here (a serial target, which this gdb cannot reach). */
class FinalLaunchSequenceTest {

	private final DefaultDsfExecutor executor = new DefaultDsfExecutor("test session");
	/**
	 * The services and sequences run on this session's executor; the test thread only waits on
	 * their monitors.
	 */
	private final DsfSession session = DsfSession.startSession(executor, "test");
	private final List<String> steps = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	/**
	 * Backed by the map above, so attributes put in a test are what the sequence reads.
	 */
	private final ILaunchConfigurationWorkingCopy config = config(attributes);

	@AfterEach
	void endSession() throws Exception {
		// The control is missing when a test failed before the services were made.
		IGDBControl control = session.getService(IGDBControl.class);
		if (control != null) {
			// gdb is terminated before the session ends, so no gdb process outlives the test.
			await(rm -> control.terminate(rm));
		}
		DsfSession.endSession(session);
		executor.shutdown();
	}

	/** A BBT-like subclass: its own step list, with one step of its own that records its rollback. */
	class Sequence extends QDEDSFFinalLaunchSequence {
		Sequence(RequestMonitorWithProgress pm) {
			super(session, attributes, null, QDELaunchSessionType.DEBUG, pm,
					Collections.<IQDELaunchToolDelegate>emptyList(), config);
		}

		@Override
		public String[] getQNXSteps() {
			// stepMark sits between loading the program and starting the session, so a failure of
			// the last step must roll it back.
			return new String[] { "stepInitializeQDEDSFFinalLaunchSequence", "stepSetExecutable", "stepMark", "stepStartQNXSession" };
		}

		@Execute
		public void stepMark(RequestMonitor rm) {
			steps.add("mark");
			rm.done();
		}

		/**
		 * Runs only for a stepMark that completed, when a later step fails.
		 */
		@RollBack("stepMark")
		public void rollBackMark(RequestMonitor rm) {
			steps.add("rollback mark");
			rm.done();
		}
	}

	@Test
	void gdbLoadsTheProgramThenItsTargetErrorFailsTheLaunchAndRollsBack() throws Exception {
		// A program that exists on the host, so gdb can load it; the last assertion looks for this
		// path.
		attributes.put(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, "/bin/true");
		// A port that does not exist; the error the test expects is gdb's answer to the target
		// command.
		attributes.put(IQDELaunchConfigurationConstants.ATTR_DEBUG_SERIAL_PORT, "/dev/ttyNONE");
		QDEDSFGdbDebugServiceFactory factory = new QDEDSFGdbDebugServiceFactory("13.1", null, QDELaunchSessionType.DEBUG);
		// Initialized one at a time, in this order, each finishing before the next starts.
		for (Class<? extends IDsfService> type : List.of(IMIBackend.class, ICommandControl.class, IProcesses.class)) {
			IDsfService service = factory.createService(type, session, config);
			assertTrue(await(rm -> service.initialize(rm)).isOK(), type.getSimpleName());
		}

		// The sequence is started on the session's executor; its monitor hands the sequence's
		// status to await.
		IStatus status = await(rm -> executor.execute(new Sequence(new RequestMonitorWithProgress(ImmediateExecutor.getInstance(), null) {
			@Override
			protected void handleCompleted() {
				rm.setStatus(getStatus());
				rm.done();
			}
		})));

		assertEquals(IStatus.ERROR, status.getSeverity());
		assertTrue(status.getMessage().contains("Undefined target command"), status.getMessage());
		// The mark step ran and was rolled back after the last step failed.
		assertEquals(List.of("mark", "rollback mark"), steps);
		IGDBControl control = session.getService(IGDBControl.class);
		// gdb is still running after the failed launch, so it can show which program it loaded.
		CompletableFuture<MIInfo> files = new CompletableFuture<MIInfo>();
		executor.execute(() -> control.queueCommand(new CLICommand<MIInfo>(control.getContext(), "info files"),
				new DataRequestMonitor<MIInfo>(ImmediateExecutor.getInstance(), null) {
					@Override
					protected void handleCompleted() {
						files.complete(getData());
					}
				}));
		assertTrue(String.join("", files.get(10, TimeUnit.SECONDS).getMIOutput().getStreamRecords()).contains("/bin/true"));
	}

	interface Request {
		void send(RequestMonitor rm);
	}

	/** Sends the request on the session's executor and waits for its monitor. */
	private IStatus await(Request request) throws Exception {
		CompletableFuture<IStatus> done = new CompletableFuture<IStatus>();
		executor.execute(() -> request.send(new RequestMonitor(ImmediateExecutor.getInstance(), null) {
			@Override
			protected void handleCompleted() {
				done.complete(getStatus());
			}
		}));
		// A hung request fails the test with a TimeoutException after 20 seconds rather than
		// blocking it.
		return done.get(20, TimeUnit.SECONDS);
	}

	static ILaunchConfigurationWorkingCopy config(Map<String, Object> attributes) {
		return (ILaunchConfigurationWorkingCopy) Proxy.newProxyInstance(FinalLaunchSequenceTest.class.getClassLoader(),
				new Class<?>[] { ILaunchConfigurationWorkingCopy.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					// getAttribute(name, default) gives the default for a missing name. Every
					// other method returns null, so calling one that returns a primitive throws a
					// NullPointerException.
					case "getAttribute": return attributes.containsKey(args[0]) ? attributes.get(args[0]) : args[1];
					case "getAttributes": return attributes;
					default: return null;
					}
				});
	}
}
