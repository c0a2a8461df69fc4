package com.alrarix.tools.ide.qde.managedbuilder.internal.core.templates;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * A project backed by a folder, without a workspace: the project, folder and file calls that the
 * layouts and templates make, done on the folder.
 */
final class FolderProject {

	private FolderProject() {
	}

	static IProject create(File folder) {
		return (IProject) proxy(IProject.class, folder, folder);
	}

	private static Object proxy(Class<?> type, File root, File file) {
		return Proxy.newProxyInstance(FolderProject.class.getClassLoader(), new Class<?>[] { type }, (self, method, args) -> {
			switch (method.getName()) {
			case "getName":
				return file.getName();
			case "getLocation":
				return new Path(file.getAbsolutePath());
			case "getFolder":
				return proxy(IFolder.class, root, new File(root, ((IPath) args[0]).toString()));
			case "getFile":
				return proxy(IFile.class, root, new File(root, ((IPath) args[0]).toString()));
			case "exists":
				return file.exists();
			case "create":
				// A stream argument means IFile.create. Anything else is taken as folder creation,
				// which uses mkdir, so the parent must already exist.
				if (args[0] instanceof InputStream) {
					copy((InputStream) args[0], file);
				} else {
					file.mkdir();
				}
				return null;
			case "setContents":
				copy((InputStream) args[0], file);
				return null;
			case "hashCode":
				return file.hashCode();
			case "equals":
				// Equality is identity: two proxies for the same file are unequal, though their
				// hash codes match.
				return self == args[0];
			case "toString":
				return file.toString();
			default:
				throw new UnsupportedOperationException(method.getName());
			}
		});
	}

	private static void copy(InputStream input, File file) {
		try {
			// REPLACE_EXISTING lets both create and setContents overwrite a file that is there.
			Files.copy(input, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
