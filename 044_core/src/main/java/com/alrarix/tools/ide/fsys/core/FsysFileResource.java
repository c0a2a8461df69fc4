package com.alrarix.tools.ide.fsys.core;

import com.alrarix.tools.ide.utils.target.TargetServiceFile;

import java.io.IOException;

/**
 * A file of a target's file system, which can be opened on the target's file service. A clone is
 * the same file, closed.
 */
public class FsysFileResource extends FsysResource implements Cloneable {

	private TargetServiceFile service;
	private TargetServiceFile.TargetFileDescriptor fd;

	public FsysFileResource(String name, FsysFolderResource parent) {
		super(name, parent);
	}

	/**
	 * Opens the file on the target, closing it first if it was open.
	 *
	 * @param mode 1 to read, 2 to write, 3 for both
	 */
	public synchronized void open(int mode) throws IOException {
		// Closing first disposes of any earlier connection before a new one is made.
		close();
		TargetServiceFile opened = openFileService();
		try {
			fd = opened.open(getFullPath().toString(), mode);
			// The service is kept only once open succeeds, so a failed open leaves the file
			// closed.
			service = opened;
		} catch (IOException e) {
			opened.dispose();
			throw e;
		}
	}

	public synchronized boolean isOpen() {
		return fd != null;
	}

	/** @return the open file, or null when it is closed */
	public synchronized TargetServiceFile.TargetFileDescriptor getFD() {
		return fd;
	}

	/** Closes the file and its connection; closing a closed file does nothing. */
	public synchronized void close() {
		// fd and service are set and cleared together, so a non-null fd means a live service.
		if (fd != null) {
			try {
				// A failed close is ignored, and the service is disposed anyway.
				fd.close();
			} catch (IOException e) {
				// the connection is going anyway
			}
			service.dispose();
			fd = null;
			service = null;
		}
	}

	@Override
	public synchronized Object clone() {
		try {
			FsysFileResource copy = (FsysFileResource) super.clone();
			// The copy holds no open file, so closing one never affects the other.
			copy.fd = null;
			copy.service = null;
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
