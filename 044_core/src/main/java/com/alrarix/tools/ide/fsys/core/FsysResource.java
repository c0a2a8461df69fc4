package com.alrarix.tools.ide.fsys.core;

import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.TargetCorePlugin;
import com.alrarix.tools.ide.utils.target.IQConnDescriptor;
import com.alrarix.tools.ide.utils.target.ITargetPath;
import com.alrarix.tools.ide.utils.target.QConnSocket;
import com.alrarix.tools.ide.utils.target.TargetServiceFile;

import java.io.IOException;
import java.util.Objects;

import org.eclipse.core.runtime.CoreException;

/**
 * What the target's files and folders share: a name below a parent folder (the root folder has
 * none), the target agent they are reached through (the root's), and their stat information.
 */
public abstract class FsysResource implements IFsysResource {

	/**
	 * A null parent marks the root.
	 */
	protected final String name;
	protected final FsysFolderResource parent;
	/**
	 * Set by the parent folder when the node comes from a listing or a lookup; null until fetched
	 * otherwise.
	 */
	TargetServiceFile.TargetStat stat;

	protected FsysResource(String name, FsysFolderResource parent) {
		this.name = name;
		this.parent = parent;
	}

	public String getName() {
		return name;
	}

	public FsysFolderResource getParent() {
		return parent;
	}

	/** @return the absolute path: the root is "/", each other resource its parent's path and name */
	public ITargetPath getFullPath() {
		// The root is "/" whatever its name; the name of the root never appears in a path. The
		// path is rebuilt from the parents on each call.
		if (parent == null) {
			return new FsysPath("/"); //$NON-NLS-1$
		}
		String path = parent.getFullPath().toString();
		return new FsysPath(path.endsWith("/") ? path + name : path + "/" + name); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** @return where the agent of the resource's target listens; a root resource says */
	protected IQConnDescriptor getQConnDescriptor() throws IOException {
		// A root has no parent, so every root must override this.
		return parent.getQConnDescriptor();
	}

	/** @return a new connection to the target's file service, to be disposed by the caller */
	protected TargetServiceFile openFileService() throws IOException {
		// The socket is closed here only when the service cannot be built on it; otherwise it is
		// left open for the returned service.
		QConnSocket socket = new QConnSocket(getQConnDescriptor());
		try {
			return new TargetServiceFile(socket);
		} catch (IOException e) {
			socket.close();
			throw e;
		}
	}

	public TargetServiceFile.TargetStat getStatInfo(boolean refresh) throws IOException {
		// Once fetched, the stat is reused until a refresh is asked for; a failing refresh keeps
		// the previous value.
		if (stat == null || refresh) {
			TargetServiceFile service = openFileService();
			try {
				stat = service.stat(getFullPath().toString());
			} finally {
				service.dispose();
			}
		}
		return stat;
	}

	/**
	 * @return where the agent of the workspace's target of that name listens
	 * @throws IOException when there is no such target or it has no target agent
	 */
	protected static IQConnDescriptor findTarget(String targetName) throws IOException {
		TargetCorePlugin plugin = TargetCorePlugin.getDefault();
		// A missing plugin is reported as an unknown target.
		ITargetConnection connection = plugin == null ? null : plugin.getTargetRegistry().getConnectionByName(targetName);
		if (connection == null) {
			throw new IOException("No target named " + targetName); //$NON-NLS-1$
		}
		try {
			// Only a connection object that is an IQConnDescriptor can be used; any other object,
			// or null, ends in the IOException below.
			Object agent = connection.getTargetConfiguration().getType().getDelegate().createConnectionObject(connection);
			if (agent instanceof IQConnDescriptor) {
				return (IQConnDescriptor) agent;
			}
		} catch (CoreException e) {
			throw new IOException(e.getMessage(), e);
		}
		throw new IOException("The target " + targetName + " has no target agent"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** @return what tells kinds of resources apart in {@link #equals} */
	protected Object getEqualsContract() {
		// Kinds differ by runtime class, so a folder and a file at the same path are unequal, as
		// are a folder and a subclass's folder.
		return getClass();
	}

	/** Equal resources are of the same kind and have the same path on the same target. */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof FsysResource)) {
			return false;
		}
		FsysResource other = (FsysResource) obj;
		// The root names are compared so that the same path on two targets gives unequal
		// resources.
		return getEqualsContract().equals(other.getEqualsContract()) && getFullPath().equals(other.getFullPath())
				&& Objects.equals(root().name, other.root().name);
	}

	@Override
	public int hashCode() {
		// The root name is left out; equal resources still hash alike, and the same path on two
		// targets merely collides.
		return Objects.hash(getEqualsContract(), getFullPath());
	}

	FsysResource root() {
		return parent == null ? this : parent.root();
	}

	@Override
	public String toString() {
		return getFullPath().toString();
	}

	/** A path on the target. */
	static final class FsysPath implements ITargetPath {

		private final String path;

		FsysPath(String path) {
			this.path = path;
		}

		@Override
		public boolean equals(Object obj) {
			// Paths are compared as exact strings: "/a" and "/a/" differ.
			return obj instanceof FsysPath && ((FsysPath) obj).path.equals(path);
		}

		@Override
		public int hashCode() {
			return path.hashCode();
		}

		@Override
		public String toString() {
			return path;
		}
	}
}
