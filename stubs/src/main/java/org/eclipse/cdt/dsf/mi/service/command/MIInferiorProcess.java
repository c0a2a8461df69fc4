// Stand-in for Eclipse CDT DSF's MIInferiorProcess: the program being debugged, as a Process. Its
// output is the target output the debugger reports; what is written to it goes to the debugger's
// input; it ends when the session reports the program's exit, or when it is destroyed, which
// kills the program in the debugger.
package org.eclipse.cdt.dsf.mi.service.command;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.service.DsfSession;

public class MIInferiorProcess extends Process {

	protected final DsfSession fSession;
	protected InputStream fInputStream;

	private final IRunControl.IContainerDMContext container;
	private final OutputStream gdbOutputStream;
	private final Output output = new Output();
	private Integer exitCode;

	public MIInferiorProcess(IRunControl.IContainerDMContext container, OutputStream gdbOutputStream) {
		this.container = container;
		this.gdbOutputStream = gdbOutputStream;
		this.fSession = DsfSession.getSession(container.getSessionId());
	}

	public IRunControl.IContainerDMContext getContainer() {
		return container;
	}

	/** Adds text the program wrote. */
	public void targetOutput(String text) {
		// Exists only in this stub; CDT's inferior process gets its output and exit from session
		// events.
		output.add(text.getBytes(StandardCharsets.UTF_8));
	}

	/** Records the program's exit; later calls are ignored. */
	public void exited(int code) {
		synchronized (this) {
			if (exitCode != null) {
				return;
			}
			exitCode = code;
			notifyAll();
		}
		output.close();
	}

	@Override
	public InputStream getInputStream() {
		if (fInputStream == null) {
			fInputStream = output;
		}
		return fInputStream;
	}

	@Override
	public OutputStream getOutputStream() {
		return gdbOutputStream;
	}

	@Override
	public InputStream getErrorStream() {
		// Always empty in this stub; CDT's inferior process passes the program's error output
		// through a pipe.
		return InputStream.nullInputStream();
	}

	@Override
	public synchronized int waitFor() throws InterruptedException {
		while (exitCode == null) {
			wait();
		}
		return exitCode;
	}

	@Override
	public synchronized int exitValue() {
		if (exitCode == null) {
			throw new IllegalThreadStateException("The program has not exited"); //$NON-NLS-1$
		}
		return exitCode;
	}

	@Override
	public void destroy() {
		DsfSession session = fSession;
		if (session != null && session.isActive() && exitCode == null) {
			session.getExecutor().execute(() -> {
				ICommandControlService control = session.getService(ICommandControlService.class);
				if (control != null) {
					control.queueCommand(new CommandFactory().createCLIExecAbort(control.getContext()),
							new DataRequestMonitor<MIInfo>(ImmediateExecutor.getInstance(), null));
				}
			});
		}
		exited(-1);
	}

	/** The program's output: bytes added by the session, read in order until the program ends. */
	private static final class Output extends InputStream {
		private byte[] buffer = new byte[0];
		private int pos;
		private boolean closed;

		synchronized void add(byte[] bytes) {
			byte[] rest = new byte[buffer.length - pos + bytes.length];
			System.arraycopy(buffer, pos, rest, 0, buffer.length - pos);
			System.arraycopy(bytes, 0, rest, buffer.length - pos, bytes.length);
			buffer = rest;
			pos = 0;
			notifyAll();
		}

		@Override
		public synchronized void close() {
			closed = true;
			notifyAll();
		}

		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
		}

		@Override
		public synchronized int read(byte[] b, int off, int len) throws IOException {
			while (pos == buffer.length && !closed) {
				try {
					wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new IOException(e);
				}
			}
			if (pos == buffer.length) {
				return -1;
			}
			int n = Math.min(len, buffer.length - pos);
			System.arraycopy(buffer, pos, b, off, n);
			pos += n;
			return n;
		}
	}
}
