package com.alrarix.tools.ide.sysinfo.log.internal.core;

import com.alrarix.tools.ide.sysinfo.log.core.SysinfoLogCorePlugin;
import com.alrarix.tools.ide.target.core.ITargetConfiguration;
import com.alrarix.tools.ide.target.core.ITargetConnectionType;
import com.alrarix.tools.ide.target.core.TargetCorePlugin;

import java.io.File;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * A log file as the target configuration of the log connection type: named after its file, its
 * attributes those of the log (see {@link SysinfoLogFile}), read once.
 */
public class LogConfiguration implements ITargetConfiguration {

	/** The id of the log connection type. */
	public static final String TYPE_ID = "com.alrarix.tools.ide.sysinfo.log"; //$NON-NLS-1$

	private final File file;
	/**
	 * Null until the first getAttribute reads the file. After that it is kept, even when the read
	 * failed.
	 */
	private Map<String, String> attributes;

	public LogConfiguration(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	public String getName() {
		String name = file.getName();
		// "run.sysinfo" gives "run", and "a.b.sysinfo" gives "a.b". A name without the extension
		// stays whole.
		return name.endsWith("." + SysinfoLogFile.EXTENSION) ? name.substring(0, name.lastIndexOf('.')) : name; //$NON-NLS-1$
	}

	public ITargetConnectionType getType() {
		return TargetCorePlugin.getDefault().getTargetRegistry().getTargetConfigurationType(TYPE_ID);
	}

	public String getAttribute(String key, String defaultValue) {
		// The lock makes concurrent first calls read the file once. Every caller passes through it
		// before using the map.
		synchronized (this) {
			if (attributes == null) {
				try {
					attributes = SysinfoLogFile.readAttributes(file);
				} catch (CoreException e) {
					SysinfoLogCorePlugin plugin = SysinfoLogCorePlugin.getDefault();
					if (plugin != null) {
						plugin.getLog().log(e.getStatus());
					}
					// After a failed read every key answers its default, and the file is not read
					// again.
					attributes = Map.of();
				}
			}
		}
		String value = attributes.get(key);
		return value == null ? defaultValue : value;
	}

	public long getAttribute(String key, long defaultValue) {
		try {
			// The default travels as text, so a missing attribute returns it. " 250 " gives 250;
			// any non-number text gives the default.
			return Long.parseLong(getAttribute(key, Long.toString(defaultValue)).trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public IPath getLocation() {
		return Path.fromOSString(file.getAbsolutePath());
	}

	/** Deletes the log file, through the workspace where the file is one of its resources. */
	public void delete(boolean force, IProgressMonitor monitor) throws CoreException {
		IFile[] resources = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(file.toURI());
		// A file inside the workspace is deleted through it so the workspace sees the change. A
		// file already gone raises no error.
		if (resources.length > 0 && resources[0].exists()) {
			resources[0].delete(force, monitor);
		} else if (!file.delete() && file.exists()) {
			throw SysinfoLogFile.error("Cannot delete " + file, null); //$NON-NLS-1$
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Equal by file, so two configurations made for one file count as one in lists and sets.
		return obj instanceof LogConfiguration && ((LogConfiguration) obj).file.equals(file);
	}

	@Override
	public int hashCode() {
		return file.hashCode();
	}

	@Override
	public String toString() {
		return getName();
	}
}
