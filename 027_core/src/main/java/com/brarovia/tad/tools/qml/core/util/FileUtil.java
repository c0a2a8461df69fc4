package com.brarovia.tad.tools.qml.core.util;

import com.brarovia.tad.tools.qml.core.IInputFile;
import com.brarovia.tad.tools.qml.core.internal.model.DocumentInputFile;

import java.io.File;
import java.net.URI;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.IFileSystem;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.editors.text.ILocationProvider;
import org.eclipse.ui.editors.text.ILocationProviderExtension;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.part.FileEditorInput;

public class FileUtil {
	/**
	 * Resolve the {@code IPath} of the given element.
	 *
	 * @param element
	 *            The file or file representative.
	 * @return The path of the real physical file system resource or
	 *         {@code null} if it could not be found.
	 * @see #resolveFile(Object) to directly access the file representative.
	 * @see ILocationProvider
	 */
	public static IPath resolvePath(Object element) {
		// The result is only ever an IFile, a File or null, so the cast below holds.
		Object file = resolveFile(element);

		if (file != null) {
			if (file instanceof IFile) {
				// getLocation can be null for a resource with no local location.
				return ((IFile) file).getLocation();
			} else {
				return new Path(((File) file).getAbsolutePath());
			}
		} else {
			return null;
		}
	}

	/**
	 * Resolve the file representative of the given element. A "real" file is
	 * either an {@code IFile} or a {@code File}.
	 *
	 * @param element
	 *            The file or file representative.
	 * @return The real physical file system resource or {@code null} if it
	 *         could not be found.
	 */
	public static Object resolveFile(Object element) {
		if (!(element instanceof IAdaptable)) {
			return null;
		}

		IAdaptable adaptable = (IAdaptable) element;

		// Check for normal resources
		IFile file = (IFile) adaptable.getAdapter(IFile.class);
		if (file != null) {
			return file;
		}

		ILocationProvider provider = (ILocationProvider) adaptable.getAdapter(ILocationProvider.class);
		if (provider == null) {
			return null;
		}
		// The URI form is preferred because it can describe locations a plain IPath cannot; a null
		// URI falls back to getPath.
		if (provider instanceof ILocationProviderExtension) {
			URI uri = ((ILocationProviderExtension) provider).getURI(element);
			if (uri != null) {
				return URIUtil.toPath(uri).toFile();
			}
		}

		// Check for locatable files
		IPath path = provider.getPath(element);
		if (path != null) {
			// getPath is called a second time here; the value checked above is not reused.
			return provider.getPath(element).toFile();
		}

		return null;
	}

	/**
	 * Resolve the file resource of the given element.
	 *
	 * @param element
	 *            The file or file representative.
	 * @return The resolved file resource or {@code null} if it could not be
	 *         found.
	 */
	public static IFile resolveResource(Object element) {
		// An IFile is returned as is, without adapting it.
		if (element instanceof IFile) {
			return (IFile) element;
		} else if (!(element instanceof IAdaptable)) {
			return null;
		}

		IAdaptable adaptable = (IAdaptable) element;

		// Check for normal resources
		return (IFile) adaptable.getAdapter(IFile.class);
	}

	/**
	 * Resolve the editor input for the given element.
	 *
	 * @param element
	 *            The file editor input or a file representative.
	 * @return The resolved editor input element or {@code null} if it does not
	 *         exist.
	 * @see FileEditorInput
	 * @see FileStoreEditorInput
	 */
	public static IEditorInput resolveEditorInput(Object element) {
		IEditorInput connectObj = null;
		// DocumentInputFile is checked before the general IEditorInput and IInputFile cases, so
		// its own instance is kept.
		if (element instanceof DocumentInputFile) {
			connectObj = ((DocumentInputFile) element);
		} else if (element instanceof IFile) {
			connectObj = new FileEditorInput((IFile) element);
		} else if (element instanceof File) {
			// A plain File becomes an editor input from the local file system store, for files
			// outside the workspace.
			IFileSystem fileSystem = EFS.getLocalFileSystem();
			IFileStore fileStore = fileSystem.getStore(new Path(((File) element).getAbsolutePath()));
			connectObj = new FileStoreEditorInput(fileStore);
		} else if (element instanceof IEditorInput) {
			connectObj = (IEditorInput) element;
		} else if (element instanceof IInputFile) {
			connectObj = ((IInputFile) element).getEditorInput();
		}
		// Any other type gives null.
		return connectObj;
	}

}
