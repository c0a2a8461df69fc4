package com.alrarix.tools.ide.SystemProfiler.neutrino.core.parser;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceElement;
import com.alrarix.tools.ide.SystemProfiler.core.TraceCodes;
import com.alrarix.tools.ide.SystemProfiler.core.parser.TraceThreadElement;
import com.alrarix.tools.ide.SystemProfiler.core.properties.events.EventPropertiesContainer;
import com.alrarix.tools.ide.SystemProfiler.neutrino.core.NeutrinoTraceEventProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads a kernel event trace. The trace is text, one record per line; blank lines and text after
 * '#' are ignored, fields are separated by blanks, numbers are decimal or 0x-hex.
 *
 * <pre>
 * cpus &lt;n&gt;                          the number of CPUs (default 1)
 * clock &lt;cycles per second&gt;         the cycle rate (default 1000000000: cycles are nanoseconds)
 * process &lt;pid&gt; &lt;name&gt;              a process
 * thread &lt;pid&gt; &lt;tid&gt; &lt;name&gt;         a thread of a process
 * interrupt &lt;vector&gt; &lt;name&gt;         an interrupt
 * name &lt;class&gt; &lt;code&gt; &lt;name&gt;        names an event code, e.g. a kernel call number
 * &lt;cycle&gt; &lt;cpu&gt; &lt;class&gt; &lt;code&gt; &lt;owner&gt; [&lt;data&gt;...]   an event
 * </pre>
 *
 * Names run to the end of the line. The event classes and codes are those of TraceCodes: class 1
 * control (code 2 a new buffer, data: its sequence number), 2 kernel calls (the call number, plus
 * 0x80 on its exit; calls 13 and 15, data: a receive id, answer that message), 3 interrupts (1 entry, 2 exit, 3 handler entry, 4 handler exit), 4 thread
 * states (the state entered, as numbered in 038's QNXProcessThread: 0 Dead, 1 Running, 2 Ready,
 * 3 Stopped, 4 Send, 5 Receive, 6 Reply, 7 Stack, 8 WaitThread, 9 WaitPage, 10 SigSuspend,
 * 11 SigWaitInfo, 12 NanoSleep, 13 Mutex, 14 CondVar, 15 Join, 16 Intr, 17 Sem, 18 WaitCtx,
 * 19 NetSend, 20 NetReply; other codes enter no state; data: priority and partition), 7 messages (0 send, data: receive id
 * and the sender's own pid; 2 receive, data: receive id and sender pid). The owner is "pid/tid" for a thread,
 * "pid" for a process, "i&lt;vector&gt;" for an interrupt, "i&lt;vector&gt;/&lt;handler&gt;" for one
 * of its handlers, or "-"; undeclared owners are made when first seen. Events come in cycle
 * order; process 1 is the kernel, whose threads 1..n are the idle threads of CPUs 0..n-1.
 */
public class NTOTraceParser {

	private NTOTraceParser() {
	}

	public static NeutrinoTraceEventProvider parse(File file) throws IOException {
		try (Reader in = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
			return parse(in);
		}
	}

	/**
	 * @throws IOException on a read error or a bad line, naming the line
	 */
	public static NeutrinoTraceEventProvider parse(Reader reader) throws IOException {
		BufferedReader in = new BufferedReader(reader);
		NTOTraceEventElementAssigner assigner = new NTOTraceEventElementAssigner();
		EventPropertiesContainer names = new EventPropertiesContainer();
		NeutrinoTraceEventProvider provider = null;
		int cpus = 1;
		long clock = 1000000000L;
		long lastCycle = Long.MIN_VALUE;
		String line;
		for (int lineNo = 1; (line = in.readLine()) != null; lineNo++) {
			int hash = line.indexOf('#');
			// The limit of 5 fields keeps a name's words together in the last field; an event line
			// is split again in full below.
			String[] f = (hash < 0 ? line : line.substring(0, hash)).trim().split("\\s+", 5);
			// A blank or comment-only line trims to "" and yields one empty field.
			if (f[0].isEmpty())
				continue;
			try {
				switch (f[0]) {
				case "cpus":
					cpus = (int) number(f[1]);
					if (cpus < 1)
						throw new IOException("bad CPU count");
					break;
				case "clock":
					clock = number(f[1]);
					if (clock < 1)
						throw new IOException("bad clock rate");
					break;
				case "process":
					assigner.declareProcess((int) number(f[1]), rest(line, 2));
					break;
				case "thread":
					assigner.declareThread((int) number(f[1]), (int) number(f[2]), rest(line, 3));
					break;
				case "interrupt":
					assigner.declareInterrupt((int) number(f[1]), rest(line, 2));
					break;
				case "name":
					names.setEventName((int) number(f[1]), (int) number(f[2]), rest(line, 3));
					break;
				default:
					// cpus and clock reach the provider only when their lines come before the
					// first event.
					if (provider == null)
						provider = new NeutrinoTraceEventProvider(cpus, clock, assigner, names);
					String[] e = (hash < 0 ? line : line.substring(0, hash)).trim().split("\\s+");
					if (e.length < 5)
						throw new IOException("an event needs a cycle, CPU, class, code and owner");
					long cycle = number(e[0]);
					int cpu = (int) number(e[1]);
					// Equal cycles are allowed; only a cycle below the previous event's is
					// refused.
					if (cycle < lastCycle)
						throw new IOException("event before the previous one");
					if (cpu < 0 || cpu >= cpus)
						throw new IOException("no CPU " + cpu);
					ITraceElement owner = assigner.assign(e[4]);
					int eventClass = (int) number(e[2]);
					if (eventClass == TraceCodes.CLASS_THREAD && !(owner instanceof TraceThreadElement))
						throw new IOException("a thread state event needs a thread as owner");
					// Data words are narrowed to int; e.g. 0x100000000 becomes 0.
					int[] data = new int[e.length - 5];
					for (int i = 0; i < data.length; i++)
						data[i] = (int) number(e[5 + i]);
					provider.addEvent(eventClass, (int) number(e[3]), cpu, cycle, owner, data);
					lastCycle = cycle;
				}
			} catch (IOException | RuntimeException ex) {
				// Any failure, including NumberFormatException or a missing field's
				// ArrayIndexOutOfBoundsException, is rethrown with its line number; a message-less
				// exception is named by toString.
				throw new IOException("line " + lineNo + ": " + (ex.getMessage() != null ? ex.getMessage() : ex.toString()), ex);
			}
		}
		// A trace without events still yields a provider holding the declared CPUs, clock,
		// elements and names.
		if (provider == null)
			provider = new NeutrinoTraceEventProvider(cpus, clock, assigner, names);
		provider.buildSeekBlocks();
		return provider;
	}

	private static long number(String s) {
		// Only a lowercase "0x" marks hex; "0X10" throws NumberFormatException.
		return s.startsWith("0x") ? Long.parseLong(s.substring(2), 16) : Long.parseLong(s);
	}

	/** The text of the line from its n-th field on. */
	private static String rest(String line, int n) throws IOException {
		// Splits the raw line into at most n+1 fields so the name keeps its inner blanks: "thread
		// 3 2 client worker" with n 3 gives "client worker". A '#' straight after the numbers
		// gives an empty name, not an error.
		String[] f = line.trim().split("\\s+", n + 1);
		if (f.length <= n)
			throw new IOException("missing name");
		int hash = f[n].indexOf('#');
		return (hash < 0 ? f[n] : f[n].substring(0, hash)).trim();
	}
}
