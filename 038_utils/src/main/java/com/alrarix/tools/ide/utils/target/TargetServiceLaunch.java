package com.alrarix.tools.ide.utils.target;

import java.io.IOException;

/**
 * The launch service ("launcher") of a target's agent: starts one program on the target, whose
 * output then comes over the same connection (see {@link TargetProcess}). Requests:
 *
 * <pre>
 * pty &lt;name&gt;                     -&gt; OK | ERROR     (only when a terminal was set)
 * start &lt;program&gt; &lt;command line&gt; -&gt; OK &lt;pid&gt;, then the output:
 *     DATA &lt;n&gt;, then n bytes  (standard output and error together)
 *     EXIT &lt;code&gt;               (last; the connection then ends)
 * </pre>
 *
 * Closing the connection ends the program.
 */
public class TargetServiceLaunch extends TargetBinary {

	private String pty;
	private String program;
	private String commandLine;
	private int pid = -1;

	public TargetServiceLaunch(IQConnDescriptor descriptor) throws IOException {
		super(descriptor, "launcher");
	}

	/** @param pty the terminal on the target to run the program on, or null for none */
	public void setPTY(String pty) {
		this.pty = pty;
	}

	/**
	 * @param program the path of the program on the target
	 * @param commandLine the whole command line, the program's name first, words separated by
	 *     blanks and grouped by quotes
	 */
	public void setCommand(String program, String commandLine) {
		this.program = program;
		this.commandLine = commandLine;
	}

	/** @return the id of the started process, or -1 before the start */
	public int getPid() {
		return pid;
	}

	/** @param pid the id of a process that was started on the target another way */
	public void setPid(int pid) {
		// A later start overwrites this.
		this.pid = pid;
	}

	/**
	 * Starts the program.
	 *
	 * @return the process id
	 * @throws QConnException when the target cannot start it
	 */
	int start() throws IOException {
		QConnSocket socket = getQConnSocket();
		if (pty != null) {
			// The terminal must be set before start; a refused pty throws and nothing starts.
			socket.request("pty", pty);
		}
		// setCommand must come first. The command line goes as one escaped word, so its blanks
		// reach the target intact. After this the connection carries only the output frames.
		pid = Integer.parseInt(socket.request("start", program, commandLine)[0]);
		return pid;
	}
}
