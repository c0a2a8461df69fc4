package com.alrarix.tools.ide.utils.target;

import java.io.IOException;

/**
 * The process control service ("cntl") of a target's agent. Request:
 *
 * <pre>
 * kill &lt;pid&gt; &lt;signal&gt; -&gt; OK
 * </pre>
 */
public class TargetServiceCntl extends TargetBinary {

	public TargetServiceCntl(QConnSocket connection) throws IOException {
		super(connection, "cntl");
	}

	/**
	 * Sends a signal to a process on the target.
	 *
	 * @throws QConnException when the target refuses, e.g. there is no such process
	 */
	public void kill(int pid, int signal) throws IOException {
		// The pid and signal go out as decimal; the connection passed in keeps serving cntl
		// afterwards.
		getQConnSocket().request("kill", pid, signal);
	}
}
