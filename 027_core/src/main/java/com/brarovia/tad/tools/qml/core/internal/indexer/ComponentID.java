package com.brarovia.tad.tools.qml.core.internal.indexer;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;

/**
 * Static methods that are used to generate component/package IDs based on file paths.
 *
 */
public class ComponentID {
	/** Separator unique to QML package IDs to eliminate conflicts with 
	 * separators used in file paths */
    public static final String COMP_ID_PART_SEPARATOR = "::";

    /**
     * A null file, or a file whose location is null, gives "" rather than throwing.
     */
    public static String toComponentID(IFile file) {
        return file != null ? toComponentID(file.getLocation()) : "";
    }

    /** Returns componentID based on given path. ComponentID consists of segments of the path.
     * For example, for "/home/user/bin/file.qml", the componentID would be "home::user::bin::file.qml". */
    public static String toComponentID(IPath location) {
        if (location == null) 
        	return "";
        
        String ext;
        // The extension check is case-insensitive, so "QML" passes. A missing or different
        // extension throws.
        if ((ext = location.getFileExtension()) == null || !ext.toLowerCase().equals("qml"))
            throw QMLCorePlugin.error("Invalid QML file: " + location);

        StringBuilder sb = new StringBuilder();
        // Segments home, user and file.qml give "home::user::file.qml". The leading slash and
        // device are not segments, so no separator leads the ID.
        for (String seg : location.segments()) {
            sb.append(seg);
            sb.append(COMP_ID_PART_SEPARATOR);
        }
        int l;
        // Drops the separator appended after the last segment.
        if ((l = sb.length()) > 0)
            sb.setLength(l - COMP_ID_PART_SEPARATOR.length());
        return sb.toString();
    }

   /** Returns packageID based on given path. PackageID is just the path normalized */
    public static String toPackageID(IPath dirPath) {
        if (dirPath != null) 
            return normalizeFilePath(dirPath.toOSString());
        else 
        	return "";
    }

    /** Gets the component name from a componentID.
     * ex. componentID "PartA::PartB::SuperButton" would return "SuperButton".
     */
    public static String toQMLName(String componentID) {
        if (componentID != null) {
            // Without a separator the result is "", not the whole ID. For example, "Button" gives
            // "".
            int i = componentID.lastIndexOf(COMP_ID_PART_SEPARATOR);
            if (i != -1) 
            	return componentID.substring(i + COMP_ID_PART_SEPARATOR.length());
        }
        return "";
    }

    
    /**
     * True only when packagePath is exactly the part before the last separator. "a::b::C" is in
     * "a::b" but not in "a" or "a::b::C".
     */
    public static boolean isInPackage(String componentID, String packagePath) {
    	int i;
        if (packagePath != null && componentID != null && (i = componentID.lastIndexOf(COMP_ID_PART_SEPARATOR)) != -1) {
            if (packagePath.length() == i && componentID.startsWith(packagePath)) {
                return true;
            }
        }
        return false;
    }

    /** Used to resolve path of imports */
    public static String mergePackagePath(String filePath, String importPath) {
        // Only the exact string "bb::cascades::" counts as absolute and is returned unchanged.
        // Anything else is appended to filePath after a separator.
        if (isAbsolute(importPath)) 
        	return importPath;
        else 
        	return filePath + COMP_ID_PART_SEPARATOR + importPath;
    }
    
    /** Helper method for mergePackagePath */
    public static boolean isAbsolute(String importPath) {
        return "bb::cascades::".equals(importPath);
    }

    /** Normalizes import path of file */
    public static String normalizeImportString(String packagePath) {
        if (packagePath != null) {
            int size = packagePath.length();
            // Each '.' becomes "::", so "bb.cascades" gives "bb::cascades". A null input returns
            // null.
            StringBuilder sb = new StringBuilder(size + 4);
            for (int i = 0; i < size; i++) {
                char ch = packagePath.charAt(i);
                if (ch == '.') 
                	sb.append(COMP_ID_PART_SEPARATOR);
                else 
                	sb.append(ch);
            }
            return sb.toString();
        }
        return packagePath;
    }

    /** Normalizes file paths */
    public static String normalizeFilePath(String filePath) {
        if (filePath != null) {
            int size = filePath.length();
            StringBuilder sb = new StringBuilder(size + 4);
            for (int i = 0; i < size; i++) {
                char ch = filePath.charAt(i);
                // Both slash kinds become "::". Unlike toComponentID, a leading slash is kept, so
                // "/home/user" gives "::home::user". A null input returns null.
                if (ch == '/' || ch == '\\') 
                	sb.append(COMP_ID_PART_SEPARATOR);
                else
                	sb.append(ch);
            }
            return sb.toString();
        }
        return filePath;
    }
}
