/*
 * Resolves URIs of the "qnx" scheme to read-only stores under the host or target directory, and
 * hands every other URI to the local file system. getStore strips the "/host" or "/target" prefix,
 * appends the rest to the matching directory and wraps the result in ReadOnlyFile. Children and
 * derived stores of a ReadOnlyFile stay read-only and name this file system as their owner. The
 * constructor stores itself in a static field that getInstance returns, and both directory paths
 * are read once, when the class loads.
 */
package com.brarovia.tad.tools.qml.project.internal;

import com.alrarix.tools.ide.core.QNXIdePlugin;
import com.brarovia.tad.tools.qml.project.QMLProjectPlugin;

import java.io.File;
import java.net.URI;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.IFileSystem;
import org.eclipse.core.internal.filesystem.NullFileSystem;
import org.eclipse.core.internal.filesystem.local.LocalFile;
import org.eclipse.core.internal.filesystem.local.LocalFileSystem;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

@SuppressWarnings("restriction")
public class QnxFileSystem extends LocalFileSystem {
    /**
     * Holds the most recently constructed instance, so getInstance returns null until a
     * constructor has run.
     */
    private static IFileSystem instance ;

    /**
     * Cached at class initialization, so getStore never sees a later change to what QNXIdePlugin
     * reports.
     */
    private static String qnxHost = QNXIdePlugin.getQnxHost(null);

    private static String qnxTarget = QNXIdePlugin.getQnxTarget(null);

    public QnxFileSystem() {
        instance = this;
    }

    public static IFileSystem getInstance() {
        return instance;
    }
    


    /**
     * Both capability flags are false for the whole file system, including stores that
     * super.getStore returns.
     */
    public boolean canDelete() {
        return false;
    }

  public boolean canWrite() {
        return false;
    }

    /**
     * Maps qnx:/host/... and qnx:/target/... URIs onto the QNX host and target directories.
     */
    public IFileStore getStore(URI uri) {
        if (uri != null && "qnx".equals(uri.getScheme())) {
            String path = uri.getPath();
            IPath _path = null;
            // Example: "qnx:/host/usr/include" leaves "/usr/include" once the five characters of
            // "/host" are dropped.
            if (path.startsWith("/host")) {
                path = path.substring(5);
                _path = new Path(qnxHost);
            } else if (path.startsWith("/target")) {
                // "/target" is seven characters, so "/target/lib" leaves "/lib".
                path = path.substring(7);
                _path = new Path(qnxTarget);
            } else {
                // A "qnx" URI under any other first segment gets a store from NullFileSystem
                // instead of an error.
                return NullFileSystem.getInstance().getStore(uri);
            }
            // Path.append ignores the remainder's leading separator, so the host directory plus
            // "/usr/include" gives host/usr/include.
            _path = _path.append(path);
            return new ReadOnlyFile(_path.toFile());
        }
        return super.getStore(uri);
    }

    /** A file of the SDK folders: it belongs to this file system, and is read-only. */
    private class ReadOnlyFile extends LocalFile {
        ReadOnlyFile(File file) {
            super(file);
        }

        /**
         * Callers that ask a store for its file system get this one, not the plain local file
         * system.
         */
        public IFileSystem getFileSystem() {
            return QnxFileSystem.this;
        }

        /**
         * The child is wrapped again, so navigating down keeps the read-only behaviour.
         */
        public IFileStore getChild(String name) {
            return new ReadOnlyFile(new File(file, name));
        }

        public IFileStore getFileStore(IPath path) {
            return new ReadOnlyFile(new Path(filePath).append(path).toFile());
        }

        public IFileInfo fetchInfo(int options, IProgressMonitor monitor) {
            IFileInfo info = super.fetchInfo(options, monitor);
            // Every fetched info is marked read-only, whatever the real permissions on disk are.
            info.setAttribute(EFS.ATTRIBUTE_READ_ONLY, true);
            return info;
        }

        public void putInfo(IFileInfo info, int options, IProgressMonitor monitor) throws CoreException {
            throw readOnly();
        }

        public void delete(int options, IProgressMonitor monitor) throws CoreException {
            throw readOnly();
        }

        /**
         * Returns the exception instead of throwing it, so callers can write "throw readOnly()"
         * and the compiler sees the method end.
         */
        private CoreException readOnly() {
            return new CoreException(new Status(IStatus.ERROR, QMLProjectPlugin.PLUGIN_ID, "The SDK's files are read-only: " + filePath));
        }
    }
    
   

}
