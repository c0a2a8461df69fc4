package com.alrarix.tools.ide.utils.target;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A program started on the target through a {@link TargetServiceLaunch}, as a {@link Process}. Its
 * output (standard output and error together) is read from {@link #getInputStream()}; it takes no
 * input. Destroying it closes the launch connection, which ends the program.
 */
public class TargetProcess extends Process implements IQNXTargetProcessInfo {

	private final TargetServiceLaunch launch;
	private final Output output = new Output();
	private final OutputStream input = OutputStream.nullOutputStream();
	private Integer exitCode;

	/**
	 * Starts the launch service's program.
	 *
	 * @throws QConnException when the target cannot start it
	 */
	public TargetProcess(TargetServiceLaunch launch) throws IOException {
		this.launch = launch;
		launch.start();
		// Closed at once since the program takes no input; writes to getOutputStream then throw
		// IOException.
		input.close();
	}

	public TargetServiceLaunch getTargetLaunch() {
		return launch;
	}

	public int getPid() {
		return launch.getPid();
	}

	public QConnSocket getQConnSocket() {
		return launch.getQConnSocket();
	}

	@Override
	public InputStream getInputStream() {
		return output;
	}

	@Override
	public InputStream getErrorStream() {
		// A new empty stream on each call; errors come mixed into getInputStream.
		return new ByteArrayInputStream(new byte[0]);
	}

	@Override
	public OutputStream getOutputStream() {
		return input;
	}

	/** Reads the output to its end, dropping what nobody read, and returns the exit code. */
	@Override
	public int waitFor() throws InterruptedException {
		byte[] skip = new byte[8192];
		while (exited() == null) {
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			// A read timeout set on the connection lets the loop see an interrupt; any other
			// failure ends it with -1.
			try {
				output.read(skip, 0, skip.length);
			} catch (java.net.SocketTimeoutException e) {
				// wait on
			} catch (IOException e) {
				ended(-1);
			}
		}
		// Never null here: the loop ends only after ended() has set it.
		return exitCode;
	}

	@Override
	public int exitValue() {
		Integer code = exited();
		if (code == null) {
			throw new IllegalThreadStateException("the process has not exited");
		}
		return code;
	}

	@Override
	public void destroy() {
		launch.dispose();
	}

	private synchronized Integer exited() {
		return exitCode;
	}

	private synchronized void ended(int code) {
		// The first code wins, so a -1 from a connection closed after EXIT does not hide the real
		// code.
		if (exitCode == null) {
			exitCode = code;
		}
	}

	/** Unwraps the DATA frames; the EXIT frame ends the stream. A read timeout loses nothing. */
	private final class Output extends InputStream {

		/**
		 * Kept across calls, so a timeout in the middle of a header resumes where it stopped.
		 */
		private final StringBuilder header = new StringBuilder();
		private int remaining;

		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
		}

		@Override
		public synchronized int read(byte[] b, int off, int len) throws IOException {
			if (len == 0) {
				return 0;
			}
			InputStream in = getQConnSocket().getInputStream();
			// A "DATA 0" frame leaves remaining at 0, and the loop reads the next header.
			while (remaining == 0) {
				if (exited() != null) {
					return -1;
				}
				int c;
				while ((c = in.read()) != '\n') {
					if (c == -1) {
						ended(-1);
						return -1;
					}
					// Headers are ASCII, so each byte is taken as a char.
					header.append((char) c);
				}
				String frame = header.toString().trim();
				header.setLength(0);
				if (frame.startsWith("DATA ")) {
					// "DATA 12" lets the next 12 bytes through, over as many reads as the caller
					// needs.
					remaining = Integer.parseInt(frame.substring(5));
				} else if (frame.startsWith("EXIT ")) {
					// After EXIT the loop sees exited() and returns -1.
					ended(Integer.parseInt(frame.substring(5)));
				} else {
					ended(-1);
					throw new QConnException("unexpected output from the launch service: " + frame);
				}
			}
			int n = in.read(b, off, Math.min(len, remaining));
			if (n == -1) {
				ended(-1);
				return -1;
			}
			remaining -= n;
			return n;
		}

		@Override
		public void close() {
			launch.dispose();
		}
	}
}
