package com.alrarix.tools.ide.qde.debug.internal.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alrarix.tools.ide.qde.debug.core.QDELaunchUtils;
import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunch;
import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunchToolDelegate;
import com.alrarix.tools.ide.qde.debug.core.launch.QDELaunchStage;
import com.alrarix.tools.ide.qde.debug.internal.core.dsf.QDELaunchSessionType;

import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.junit.jupiter.api.Test;

/**
 * Checks stage notification and session types against the real QDELaunchState and QDELaunchUtils,
 * using proxies instead of a running workbench.
 */
class LaunchStagesTest {

	/** A configuration holding the given attributes; any other attribute has its default. */
	static ILaunchConfigurationWorkingCopy config(Map<String, Object> attributes) {
		// Any method not handled below answers null. For a method with a primitive result, a proxy
		// turns that null into a NullPointerException, so the code under test may use only these
		// methods for such results.
		return (ILaunchConfigurationWorkingCopy) Proxy.newProxyInstance(LaunchStagesTest.class.getClassLoader(),
				new Class<?>[] { ILaunchConfigurationWorkingCopy.class }, (proxy, method, args) -> {
					if (method.getName().equals("getAttribute")) {
						// A key stored with a null value answers null, not the default.
						return attributes.containsKey(args[0]) ? attributes.get(args[0]) : args[1];
					}
					if (method.getName().equals("getAttributes")) {
						return attributes;
					}
					return method.getName().equals("getName") ? "test" : null;
				});
	}

	/** A launch whose stages are a QDELaunchState's, as in QDELaunch and QDEDSFLaunch. */
	static IQDELaunch launch(ILaunchConfiguration config) {
		// A real state, so the stage rules checked here are the ones the launches use; only three
		// methods are forwarded to it.
		QDELaunchState state = new QDELaunchState(config);
		return (IQDELaunch) Proxy.newProxyInstance(LaunchStagesTest.class.getClassLoader(), new Class<?>[] { IQDELaunch.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "enterStage": return state.enterStage((QDELaunchStage) args[0]);
					case "getLaunchStage": return state.getLaunchStage();
					case "getLocalExecutable": return state.getLocalExecutable();
					default: return null;
					}
				});
	}

	static IQDELaunchToolDelegate recorder(List<QDELaunchStage> stages) {
		return new IQDELaunchToolDelegate() {
			@Override
			public void stageAction(QDELaunchStage stage, org.eclipse.debug.core.ILaunch launch, ILaunchConfigurationWorkingCopy config,
					com.alrarix.tools.ide.qde.debug.core.launch.QDELaunchInformation info, org.eclipse.core.runtime.IProgressMonitor progress) {
				// Records every call, so a stage notified twice would show up twice.
				stages.add(stage);
			}

			@Override
			public boolean needsRuntime() {
				return false;
			}
		};
	}

	/**
	 * A debug launch notifies POST_RELEASE twice (the release step, then the sequence's last
	 * step); a tool sees each stage once, in order, and no stage the launch has passed.
	 */
	@Test
	void toolsSeeEachStageOnceInOrder() throws Exception {
		ILaunchConfigurationWorkingCopy config = config(new HashMap<String, Object>());
		IQDELaunch launch = launch(config);
		List<QDELaunchStage> seen = new ArrayList<QDELaunchStage>();
		List<IQDELaunchToolDelegate> tools = Arrays.asList(recorder(seen));
		// Eight notifications, six seen. The second PRE_DOWNLOAD is dropped because the launch has
		// already passed it, and the second POST_RELEASE is dropped as a repeat. The assertion
		// below needs these six to be all of QDELaunchStage's constants, in declaration order; a
		// new stage must be notified here too.
		for (QDELaunchStage stage : new QDELaunchStage[] { QDELaunchStage.PRE_LAUNCH, QDELaunchStage.PRE_DOWNLOAD,
				QDELaunchStage.POST_DOWNLOAD, QDELaunchStage.POST_LAUNCH, QDELaunchStage.PRE_DOWNLOAD,
				QDELaunchStage.PRE_RELEASE, QDELaunchStage.POST_RELEASE, QDELaunchStage.POST_RELEASE }) {
			// A null progress monitor; the recorder ignores it.
			QDELaunchUtils.notifyDelegates(config, launch, stage, tools, null);
		}
		assertEquals(Arrays.asList(QDELaunchStage.values()), seen);
		assertEquals(QDELaunchStage.POST_RELEASE, launch.getLaunchStage());
	}

	@Test
	void sessionTypeFollowsModeAndStartMode() {
		Map<String, Object> attach = new HashMap<String, Object>();
		attach.put(ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_START_MODE, ICDTLaunchConfigurationConstants.DEBUGGER_MODE_ATTACH);
		// With no start mode attribute, the configuration falls back to the default start mode, so
		// debug and profile start the program.
		ILaunchConfiguration started = config(new HashMap<String, Object>());
		assertEquals(QDELaunchSessionType.DEBUGATTACH, QDELaunchUtils.getSessionType(config(attach), "debug"));
		assertEquals(QDELaunchSessionType.PROFILEATTACH, QDELaunchUtils.getSessionType(config(attach), "profile"));
		// In run mode, the attach start mode is ignored.
		assertEquals(QDELaunchSessionType.RUN, QDELaunchUtils.getSessionType(config(attach), "run"));
		assertEquals(QDELaunchSessionType.DEBUG, QDELaunchUtils.getSessionType(started, "debug"));
		assertEquals(QDELaunchSessionType.PROFILE, QDELaunchUtils.getSessionType(started, "profile"));
	}
}
