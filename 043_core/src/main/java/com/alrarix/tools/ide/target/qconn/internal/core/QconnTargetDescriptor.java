package com.alrarix.tools.ide.target.qconn.internal.core;

import com.alrarix.tools.ide.target.core.TargetRegistry;
import com.alrarix.tools.ide.target.qconn.core.IQconnTargetConfigurationConstants;
import com.alrarix.tools.ide.target.qconn.core.QConnCorePlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.UUID;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;

/**
 * A target-agent target as its project keeps it: the attributes in the project's configuration
 * file ({@link TargetRegistry#CONFIGURATION_FILE}, a properties file), read when the descriptor is
 * initialised and written when a working copy is saved.
 */
public class QconnTargetDescriptor {

	private static final String GUID = "com.alrarix.tools.ide.target.qconn.guid"; //$NON-NLS-1$
	/**
	 * Used when the port is unset or not a number.
	 */
	private static final int DEFAULT_PORT = 8000;

	private IProject project;
	private Store store;

	/** Reads the project's configuration. */
	public QconnTargetDescriptor init(IProject project) throws CoreException {
		this.project = project;
		// Reads the file now. A missing file gives no attributes, and an unreadable one throws.
		this.store = new Store(project);
		return this;
	}

	public IProject getProject() {
		return project;
	}

	/** @return the target's attributes */
	public Store getStore() {
		return store;
	}

	public String getQconnHostName() {
		return store.get(IQconnTargetConfigurationConstants.HOSTNAME);
	}

	public void setQconnHostName(String hostName) {
		store.set(IQconnTargetConfigurationConstants.HOSTNAME, hostName);
	}

	/** @return the target agent's port, 8000 when none is set */
	public int getQconnPort() {
		String port = store.get(IQconnTargetConfigurationConstants.PORT);
		try {
			// Trimmed, so "8000 " parses. Values such as "abc" give 8000.
			return port == null ? DEFAULT_PORT : Integer.parseInt(port.trim());
		} catch (NumberFormatException e) {
			return DEFAULT_PORT;
		}
	}

	/** @return the target's unique id, made when the target is first read and kept when it is saved */
	public String getQconnGUID() {
		String guid = store.get(GUID);
		// The new id lives only in memory until save, so two descriptors over an unsaved project
		// make different ids.
		if (guid == null) {
			guid = UUID.randomUUID().toString();
			store.set(GUID, guid);
		}
		return guid;
	}

	/**
	 * The attributes of a target, each under the key made of a qualified name's qualifier and
	 * local name joined by a dot.
	 */
	public static class Store {

		private final IProject project;
		private final Properties values = new Properties();

		Store(IProject project) throws CoreException {
			this.project = project;
			File file = getLocation().toFile();
			if (file.isFile()) {
				try (InputStream in = new FileInputStream(file)) {
					values.load(in);
				} catch (IOException e) {
					throw error("Cannot read " + file, e); //$NON-NLS-1$
				}
			}
		}

		public String getPersistentProperty(QualifiedName name) {
			// The qualifier "a.b" with local name "c" gives the key "a.b.c".
			return get(name.getQualifier() + "." + name.getLocalName()); //$NON-NLS-1$
		}

		public void setPersistentProperty(QualifiedName name, String value) {
			set(name.getQualifier() + "." + name.getLocalName(), value); //$NON-NLS-1$
		}

		/**
		 * get, set and save share the store's lock, so save writes one consistent set.
		 */
		public synchronized String get(String key) {
			return values.getProperty(key);
		}

		/** Sets the attribute; null removes it. */
		public synchronized void set(String key, String value) {
			if (value == null) {
				values.remove(key);
			} else {
				values.setProperty(key, value);
			}
		}

		/** @return the configuration file */
		public IPath getLocation() {
			return project.getLocation().append(TargetRegistry.CONFIGURATION_FILE);
		}

		/** Writes the attributes to the configuration file and tells the workspace. */
		public synchronized void save() throws CoreException {
			File file = getLocation().toFile();
			try (OutputStream out = new FileOutputStream(file)) {
				// Properties.store writes this comment and a timestamp line before the attributes.
				values.store(out, "Target configuration"); //$NON-NLS-1$
			} catch (IOException e) {
				throw error("Cannot write " + file, e); //$NON-NLS-1$
			}
			IFile resource = project.getFile(TargetRegistry.CONFIGURATION_FILE);
			// The file is written with java.io, so the workspace is refreshed for just that file.
			// A null resource skips this.
			if (resource != null) {
				resource.refreshLocal(IResource.DEPTH_ZERO, null);
			}
		}

		private static CoreException error(String message, IOException e) {
			return new CoreException(new Status(IStatus.ERROR, QConnCorePlugin.PLUGIN_ID, message, e));
		}
	}
}
