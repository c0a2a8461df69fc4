package com.alrarix.tools.ide.utils.target;

import java.io.IOException;

/**
 * The system information service ("sysinfo") of a target's agent. Request:
 *
 * <pre>
 * procs -&gt; OK &lt;count&gt;, then one line a process: &lt;pid&gt; &lt;name&gt; &lt;environment&gt;
 * </pre>
 *
 * The environment is the process's NAME=value entries joined by '@'.
 */
public class TargetServiceSysInfo extends TargetBinary {

	private ProcessInfo[] processes = new ProcessInfo[0];

	public TargetServiceSysInfo(QConnSocket connection) throws IOException {
		super(connection, "sysinfo");
	}

	/** Fetches the target's process list; {@link #getProcessEnv(int)} reads from it. */
	public ProcessInfo[] getProcessesInfo() throws IOException {
		QConnSocket socket = getQConnSocket();
		synchronized (socket) {
			ProcessInfo[] result = new ProcessInfo[Integer.parseInt(socket.request("procs")[0])];
			for (int i = 0; i < result.length; i++) {
				String line = socket.readLine();
				if (line == null) {
					throw new QConnException("the process list ended early");
				}
				String[] words = line.split(" ", -1);
				result[i] = new ProcessInfo(Integer.parseInt(words[0]), QConnSocket.unescape(words[1]),
						QConnSocket.unescape(words[2]));
			}
			processes = result;
			return result;
		}
	}

	/**
	 * @return the environment of a process in the last fetched list, entries joined by '@', or an
	 *     empty string when the process is not in it
	 */
	public String getProcessEnv(int pid) {
		for (ProcessInfo process : processes) {
			if (process.pid == pid) {
				return process.env;
			}
		}
		return "";
	}

	/** One process on the target. */
	public static class ProcessInfo {

		public final int pid;
		public final String name;
		final String env;

		ProcessInfo(int pid, String name, String env) {
			this.pid = pid;
			this.name = name;
			this.env = env;
		}
	}
}
