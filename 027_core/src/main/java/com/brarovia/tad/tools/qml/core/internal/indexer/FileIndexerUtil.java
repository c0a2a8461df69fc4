/*
 * Static helpers that classify files by extension as images or QML components, map project paths
 * below a leading assets folder, and read a model context's text under read access. Extension
 * checks ignore case, and isTrackedFile accepts whatever either check accepts.
 */
package com.brarovia.tad.tools.qml.core.internal.indexer;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;

import java.util.concurrent.Callable;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;

public class FileIndexerUtil {

	private static final String EXT_PNG = "png";

	private static final String EXT_JPG = "jpg";
	
	private static final String EXT_JPEG = "jpeg";
	
	private static final String EXT_AMD = "amd";
	
	private static final String EXT_GIF = "gif";
	
	/**
	 * A null file or a null extension counts as not an image.
	 */
	public static boolean isImageFile(IFile file) {
		if (file != null) {
			if (isImageFile(file.getFileExtension())) {
				return true;
			}	
		}
		return false;
	}

	public static boolean isQMLComponentFile(IFile file) {
		if (file != null) {
			if (isQMLComponentFile(file.getFileExtension())) {
				return true;
			}
		}
		return false;
	}

	private static boolean isImageFile(String ext) {
		if (ext != null) {
			// Lower-casing lets e.g. PNG and Png match the lower-case constants.
			ext = ext.toLowerCase();
			if (EXT_PNG.equals(ext) || EXT_JPG.equals(ext) || EXT_JPEG.equals(ext) || EXT_AMD.equals(ext) || EXT_GIF.equals(ext)) {
				return true;
			}
		}
		return false;		
	}


	private static boolean isQMLComponentFile(String ext) {
		if (ext != null) {
			ext = ext.toLowerCase();
			if (ext.equals("qml")) {
				return true;
			}
		}
		return false;
	}

	public static boolean isTrackedFile(IFile file) {
		return isTrackedFile(file.getLocation().toOSString());
	}

	public static boolean isTrackedFile(String path) {
		if (path == null || path.isEmpty()) {
			return false;
		}
		// The extension is whatever follows the last dot of the path: "a/b.QML" gives "QML", which
		// is accepted; "." at index 0 as in ".png" is rejected, and a trailing dot gives an empty
		// extension that matches nothing.
		int dotIndex = path.lastIndexOf(".");
		if (dotIndex <= 0 || dotIndex >= path.length()) {
			return false;
		}
		String ext = path.substring(dotIndex+1);
		if (isImageFile(ext) || isQMLComponentFile(ext)) {
			return true;
		}			
		return false;
	}	
	
	/**
	 * Returns assets root relative path.
	 * @param file 
	 * @return assets-relative path
	 */
	public static IPath getAssetsFolderRelativePath(IFile file) {
		// Strips a leading "assets" segment only: "assets/img/a.png" becomes "img/a.png", while
		// "src/assets/a.png" is returned unchanged.
		IPath path = file.getProjectRelativePath();
		if (path.segmentCount() > 0) {
			if ("assets".equals(path.segment(0))) {
				path = path.removeFirstSegments(1);
			}
		}
		return path;
	}
	
	/**
	 * Returns model context's text, acquiring read access first unless the
	 * current thread already holds it.
	 */
	public static String getTextNoReadAccess(final IQMLModelContext context) {
		// Reads directly when the thread already holds read access, avoiding a nested readAccess
		// call; otherwise runs the read inside readAccess and returns its result.
		if (context.isInReadAccess()) {
			return context.getText();
		} else {
			return context.readAccess(new Callable<String>() {
				@Override
				public String call() {
					return context.getText();
				}
			});
		}
	}
	
}
