package com.alrarix.tools.ide.utils.target;

import java.io.IOException;

/**
 * The system information service ("sysinfo") of a target's agent. Request:
 *
 * <pre>
 * procs         -&gt; OK &lt;count&gt;, then one line a process: &lt;pid&gt; &lt;name&gt; &lt;environment&gt;
 * threads &lt;pid&gt; -&gt; OK &lt;count&gt;, then one line a thread: &lt;tid&gt; &lt;name&gt; &lt;partition&gt;
 * cpu           -&gt; OK &lt;cpu&gt;   the CPU variant of the target, e.g. x86 or armle
 * </pre>
 *
 * The environment is the process's NAME=value entries joined by '@'; the partition is the
 * adaptive-partition scheduler's partition the thread runs in.
 */
public class TargetServiceSysInfo extends TargetBinary {

	/**
	 * Empty until the first fetch, so getProcessEnv gives "" before it.
	 */
	private ProcessInfo[] processes = new ProcessInfo[0];

	public TargetServiceSysInfo(QConnSocket connection) throws IOException {
		super(connection, "sysinfo");
	}

	/** Fetches the target's process list; {@link #getProcessEnv(int)} reads from it. */
	public ProcessInfo[] getProcessesInfo() throws IOException {
		QConnSocket socket = getQConnSocket();
		// The lock keeps the count and the lines after it together against other requests.
		synchronized (socket) {
			ProcessInfo[] result = new ProcessInfo[Integer.parseInt(socket.request("procs")[0])];
			for (int i = 0; i < result.length; i++) {
				String line = socket.readLine();
				if (line == null) {
					throw new QConnException("the process list ended early");
				}
				// The -1 limit keeps trailing empty fields, so an empty environment still gives
				// words[2].
				String[] words = line.split(" ", -1);
				result[i] = new ProcessInfo(Integer.parseInt(words[0]), QConnSocket.unescape(words[1]),
						QConnSocket.unescape(words[2]));
			}
			// Replaced only once the whole list is read; a failed fetch keeps the previous list.
			processes = result;
			return result;
		}
	}

	/** Fetches the threads of a process. */
	public ThreadInfo[] getThreadsInfo(int pid) throws IOException {
		QConnSocket socket = getQConnSocket();
		synchronized (socket) {
			// Unlike processes, threads are not kept.
			ThreadInfo[] result = new ThreadInfo[Integer.parseInt(socket.request("threads", pid)[0])];
			for (int i = 0; i < result.length; i++) {
				String line = socket.readLine();
				if (line == null) {
					throw new QConnException("the thread list ended early");
				}
				String[] words = line.split(" ", -1);
				result[i] = new ThreadInfo(Integer.parseInt(words[0]), QConnSocket.unescape(words[1]),
						Integer.parseInt(words[2]));
			}
			return result;
		}
	}

	/** @return the CPU variant of the target, the key of its binaries' folders (x86, armle) */
	public String getCPU() throws IOException {
		// Only the first word after OK is returned.
		return getQConnSocket().request("cpu")[0];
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

	/** One thread of a process on the target. */
	public static class ThreadInfo {

		public final int tid;
		public final String name;
		public final int partition;

		ThreadInfo(int tid, String name, int partition) {
			this.tid = tid;
			this.name = name;
			this.partition = partition;
		}
	}
}
