package com.alrarix.tools.ide.utils.target;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an open target file, or a folder's listing. Closing the stream closes the file.
 */
public class TargetFileInputStream extends InputStream {

	private final TargetServiceFile.TargetFileDescriptor fd;

	public TargetFileInputStream(TargetServiceFile.TargetFileDescriptor fd) {
		this.fd = fd;
	}

	@Override
	public int read() throws IOException {
		byte[] b = new byte[1];
		// The mask returns a 0xFF byte as 255, keeping -1 for the end.
		return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		// InputStream requires 0 for a zero-length read.
		if (len == 0) {
			return 0;
		}
		// Partial: returns after one answer of the target, as a stream read may.
		return TargetServiceFile.read(fd, b, off, len, true);
	}

	@Override
	public void close() throws IOException {
		fd.close();
	}
}
