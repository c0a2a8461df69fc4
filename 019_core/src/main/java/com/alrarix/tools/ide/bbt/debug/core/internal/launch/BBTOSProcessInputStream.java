package com.alrarix.tools.ide.bbt.debug.core.internal.launch;

import com.alrarix.tools.ide.fsys.core.FsysFileResource;
import com.alrarix.tools.ide.utils.target.TargetServiceFile;

import java.io.IOException;
import java.io.InputStream;

public class BBTOSProcessInputStream extends InputStream {
    private FsysFileResource fResource;
    private int readedBufLen = 0; //  number of bytes read from stream

    public BBTOSProcessInputStream(FsysFileResource resource) throws IOException {
        // Works on a copy of the resource and opens it with mode 1; close() closes this copy.
        fResource = (FsysFileResource)resource.clone();
        fResource.open(1);
    }

    @Override
    public synchronized int read() throws IOException {
      throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // Data is written into b from off on.
        if (off < 0 || len < 0 || len > b.length - off) {
            throw new IndexOutOfBoundsException();
        }
        if (!fResource.isOpen()) {
            return -1;
        } else {
            // A read error is passed on to the caller.
            readedBufLen = TargetServiceFile.read(fResource.getFD(), b, off, len, true);
            // For -1, the stream waits 500 ms and then returns 0 instead of end of stream; -1 is
            // returned only once the resource is closed.
            if (readedBufLen == -1) {
                try {
                    // wait before the next read attempt
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                readedBufLen = 0;
            }
            return readedBufLen;
        }
    }

    @Override
    public void close() {
        fResource.close();
    }
}
