package com.alrarix.tools.ide.core.resources;

import com.alrarix.tools.ide.core.QNXIdePlugin;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Keeps settings about resources outside the resources themselves: each resource's metadata is
 * one file under its project's working location, in the catalogue's folder, loaded when the
 * metadata is first asked for and written by {@link ResourceMetadata#save()}.
 *
 * @param <T> the metadata kind
 */
public abstract class ResourceMetadataCatalogue<T extends ResourceMetadataCatalogue.ResourceMetadata> {

	private final String name;
	/**
	 * Cache keyed by resource. It is only touched under this object's monitor, as the HashMap
	 * needs.
	 */
	private final Map<IResource, T> metadata = new HashMap<IResource, T>();

	/** @param name the catalogue's folder name */
	protected ResourceMetadataCatalogue(String name) {
		this.name = name;
	}

	protected abstract T createMetadata(IResource resource);

	/** The resource's metadata, read from its file the first time. */
	public synchronized T getMetadata(IResource resource) {
		T result = metadata.get(resource);
		if (result == null) {
			result = createMetadata(resource);
			ResourceMetadata created = result;
			// Without a working location the file stays null, so save() does nothing.
			IPath location = resource.getProject().getWorkingLocation(QNXIdePlugin.PLUGIN_ID);
			if (location != null) {
				// E.g. catalogue "builds" and resource src/a.c give <working
				// location>/builds/src/a.c.properties.
				created.file = location.append(name).append(resource.getProjectRelativePath())
						.addFileExtension("properties").toFile(); //$NON-NLS-1$
				// No file yet leaves the metadata as createMetadata made it.
				if (created.file.isFile()) {
					try {
						created.doLoad(created.file);
					} catch (IOException e) {
						// A failed load is logged and the metadata still cached, so it is not
						// retried.
						QNXIdePlugin.log(e);
					}
				}
			}
			metadata.put(resource, result);
		}
		return result;
	}

	/** Forgets the metadata read so far. */
	public synchronized void dispose() {
		// Later calls reload from files. Objects handed out before keep their file and can still
		// save.
		metadata.clear();
	}

	/** The settings of one resource. */
	public abstract static class ResourceMetadata {
		private File file;

		protected ResourceMetadata() {
		}

		protected abstract void doLoad(File file) throws IOException;

		protected abstract void doSave(File file) throws IOException;

		/** Writes the metadata to its file; nothing for a resource without a working location. */
		public void save() throws CoreException {
			if (file != null) {
				try {
					doSave(file);
				} catch (IOException e) {
					throw new CoreException(new Status(IStatus.ERROR, QNXIdePlugin.PLUGIN_ID, e.getMessage(), e));
				}
			}
		}
	}
}
