/*
 * Declares two string constants that serve as plug-in preference keys for filesystem and workspace
 * search paths.
 */
package com.alrarix.tools.ide.sysinfo.log.internal.ui.preferences;

/**
 * Constant definitions for plug-in preferences
 */
public class PreferenceConstants {

	public static final String P_FS_SEARCH_PATH = "FilesystemSerachPaths";
	public static final String P_WS_SEARCH_PATH = "WorkspaceSerachPaths";
}
