package com.alrarix.tools.ide.bbt.debug.ui.internal.launch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunchToolDelegate;
import com.alrarix.tools.ide.qde.debug.internal.core.dsf.QDELaunchSessionType;

import org.eclipse.cdt.dsf.concurrent.DefaultDsfExecutor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitorWithProgress;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.junit.jupiter.api.Test;

class AttachPromptTest {

	/** With no process id configured the step asks for one and ends with the prompt's answer: here no choice. */
	@Test
	void theStepEndsWhenThePromptHasAnswered() throws Exception {
		DefaultDsfExecutor executor = new DefaultDsfExecutor("attach");
		Map<String, Object> attributes = new HashMap<String, Object>();
		// getAttribute answers its default argument, so no process id is configured and the step
		// has to prompt. Every other method returns null.
		ILaunchConfigurationWorkingCopy config = (ILaunchConfigurationWorkingCopy) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ILaunchConfigurationWorkingCopy.class },
				(proxy, method, args) -> "getAttribute".equals(method.getName()) ? args[1] : null);
		// No launch is registered for this session, so the prompt finds no target and answers with
		// no choice.
		BBTDSFFinalLaunchSequence sequence = new BBTDSFFinalLaunchSequence(DsfSession.startSession(executor, "attach"), attributes, null,
				QDELaunchSessionType.DEBUGATTACH, new RequestMonitorWithProgress(ImmediateExecutor.getInstance(), null),
				Collections.<IQDELaunchToolDelegate>emptyList(), config);
		CompletableFuture<IStatus> step = new CompletableFuture<IStatus>();
		// The step runs on the session's executor, where DSF steps run.
		executor.execute(() -> sequence.stepGetProcessIDRemoteAttach(new RequestMonitor(ImmediateExecutor.getInstance(), null) {
			@Override
			protected void handleCompleted() {
				step.complete(getStatus());
			}
		}));
		// The bounded wait fails the test after 20 seconds if the step never completes its
		// monitor, instead of hanging.
		assertEquals("Can not get remote process id", step.get(20, TimeUnit.SECONDS).getMessage());
		executor.shutdown();
	}
}
