package com.alrarix.tools.ide.qde.debug.internal.core;

import java.util.Map;

import com.alrarix.tools.ide.qde.debug.core.IQNXProcess;
import com.alrarix.tools.ide.utils.target.IQNXTargetProcessInfo;
import com.alrarix.tools.ide.utils.target.QConnSocket;
import com.alrarix.tools.ide.utils.target.TargetServiceLaunch;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.RuntimeProcess;
import org.eclipse.debug.internal.core.StreamsProxy;

/**
 * A process of a launch that runs on a target. It wraps the system process that stands for the
 * program (a TargetProcess of the target's launch service, or another target process): the
 * console shows its output and terminating it ends the program; the target process id,
 * connection and launch service are the wrapped process's. A target process's output (its log on
 * the target) has no end of its own, so reading it stops once the program has ended.
 */
public class QNXProcess extends RuntimeProcess implements IQNXProcess {

	public QNXProcess(ILaunch launch, Process process, String name, Map<String, String> attributes) {
		super(launch, process, name, attributes);
	}

	@Override
	protected void terminated() {
		// A target process's output has no end of its own, so its readers are stopped here, before
		// the base class finishes termination; otherwise they would keep reading after the program
		// has ended. Only a StreamsProxy can be killed; any other proxy is left to the base class.
		if (getStreamsProxy() instanceof StreamsProxy) {
			((StreamsProxy) getStreamsProxy()).kill();
		}
		super.terminated();
	}

	@Override
	public Process getSystemProcess() {
		return super.getSystemProcess();
	}

	private IQNXTargetProcessInfo getTargetProcess() {
		Process p = getSystemProcess();
		// Null when the wrapped process is not a target process; each getter below then answers
		// its "none" value instead of failing.
		return p instanceof IQNXTargetProcessInfo ? (IQNXTargetProcessInfo) p : null;
	}

	@Override
	public TargetServiceLaunch getTargetLaunch() {
		IQNXTargetProcessInfo p = getTargetProcess();
		return p == null ? null : p.getTargetLaunch();
	}

	@Override
	public int getPid() {
		IQNXTargetProcessInfo p = getTargetProcess();
		// -1 means the wrapped process is not a target process, so it has no target process id.
		return p == null ? -1 : p.getPid();
	}

	@Override
	public QConnSocket getQConnSocket() {
		IQNXTargetProcessInfo p = getTargetProcess();
		return p == null ? null : p.getQConnSocket();
	}
}
