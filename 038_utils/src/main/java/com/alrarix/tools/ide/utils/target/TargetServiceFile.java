package com.alrarix.tools.ide.utils.target;

import java.io.IOException;

/**
 * The file service ("file") of a target's agent. Paths are absolute target paths. Requests:
 *
 * <pre>
 * open &lt;path&gt; &lt;mode&gt;     -&gt; OK &lt;fd&gt;   mode bits: 1 read, 2 write; a folder opens for reading
 *                              and reads as its entry names, one a line
 * creat &lt;path&gt; &lt;perms&gt;   -&gt; OK &lt;fd&gt;   creates or empties the file, for writing
 * read &lt;fd&gt; &lt;max&gt;        -&gt; OK &lt;n&gt;, then n bytes; n = 0 at the end of the file
 * write &lt;fd&gt; &lt;n&gt;, n bytes -&gt; OK &lt;n&gt;
 * close &lt;fd&gt;             -&gt; OK
 * stat &lt;path&gt;            -&gt; OK &lt;mode&gt; &lt;uid&gt; &lt;gid&gt; &lt;size&gt; &lt;mtime&gt;   (mode with the type bits)
 * mkdir &lt;path&gt; &lt;perms&gt;   -&gt; OK
 * rm &lt;path&gt;              -&gt; OK           a file or an empty folder
 * </pre>
 */
public class TargetServiceFile extends TargetBinary {

	/**
	 * A full read of 100,000 bytes takes two requests: 65,536 bytes, then 34,464.
	 */
	private static final int MAX_READ = 64 * 1024;

	public TargetServiceFile(QConnSocket connection) throws IOException {
		super(connection, "file");
	}

	/**
	 * Opens a file or folder.
	 *
	 * @param mode 1 to read, 2 to write, 3 for both
	 * @throws QConnException when the target refuses, e.g. the path does not exist
	 */
	public TargetFileDescriptor open(String path, int mode) throws IOException {
		// The first word after OK is the target's descriptor number.
		return new TargetFileDescriptor(this, path, Integer.parseInt(getQConnSocket().request("open", path, mode)[0]));
	}

	/** Creates the file, or empties it, with the given permission bits, and opens it for writing. */
	public TargetFileDescriptor creat(String path, int perms) throws IOException {
		return new TargetFileDescriptor(this, path, Integer.parseInt(getQConnSocket().request("creat", path, perms)[0]));
	}

	public void write(TargetFileDescriptor fd, byte[] b, int off, int len) throws IOException {
		QConnSocket socket = getQConnSocket();
		// Locking the socket keeps header, payload and reply together against other threads.
		synchronized (socket) {
			socket.sendLine("write", fd.fd, len);
			socket.write(b, off, len);
			socket.readReply();
		}
	}

	/**
	 * Reads from an open file.
	 *
	 * @param partial true to return what one answer of the target holds; false to read on until
	 *     len bytes or the end of the file
	 * @return the count of bytes read, or -1 at the end of the file
	 */
	public static int read(TargetFileDescriptor fd, byte[] b, int off, int len, boolean partial) throws IOException {
		QConnSocket socket = fd.service.getQConnSocket();
		int total = 0;
		while (total < len) {
			int n;
			synchronized (socket) {
				// Request and readFully stay under one lock, else another thread's reply could be
				// read as file data.
				n = Integer.parseInt(socket.request("read", fd.fd, Math.min(len - total, MAX_READ))[0]);
				socket.readFully(b, off + total, n);
			}
			// An answer of 0 bytes marks the end of the file.
			if (n == 0) {
				break;
			}
			total += n;
			if (partial) {
				break;
			}
		}
		// -1 only when nothing was read; a read that reached the end after some bytes returns
		// their count.
		return total == 0 && len > 0 ? -1 : total;
	}

	public void mkdir(String path, int perms) throws IOException {
		getQConnSocket().request("mkdir", path, perms);
	}

	public void rm(String path) throws IOException {
		getQConnSocket().request("rm", path);
	}

	public TargetStat stat(String path) throws IOException {
		return new TargetStat(getQConnSocket().request("stat", path));
	}

	/** An open file or folder on the target. */
	public static class TargetFileDescriptor {

		private final TargetServiceFile service;
		private final String path;
		private final int fd;
		private boolean closed;

		TargetFileDescriptor(TargetServiceFile service, String path, int fd) {
			this.service = service;
			this.path = path;
			this.fd = fd;
		}

		/** Closes the file on the target; closing it again does nothing. */
		public synchronized void close() throws IOException {
			if (!closed) {
				// Marked closed before the request, so a failed close is not sent again.
				closed = true;
				service.getQConnSocket().request("close", fd);
			}
		}

		@Override
		public String toString() {
			return path;
		}
	}

	/** What the target reports of a file. */
	public static class TargetStat {

		/** The file type bits (0xf000: 0x4000 a folder, 0x8000 a file) and permission bits. */
		public final int mode;
		public final int gid;

		TargetStat(String[] words) {
			// "16877" is 0x41ED: a folder with permissions 0755. The uid, size and mtime (words 1,
			// 3 and 4) are not kept.
			mode = Integer.parseInt(words[0]);
			gid = Integer.parseInt(words[2]);
		}
	}
}
