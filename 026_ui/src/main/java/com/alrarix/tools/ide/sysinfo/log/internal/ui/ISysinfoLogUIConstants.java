/*
 * Holds string keys for the log UI's images, used by LogUIImages, and the history view's
 * identifier.
 */
package com.alrarix.tools.ide.sysinfo.log.internal.ui;

public interface ISysinfoLogUIConstants {

	// Images
	public static final String IMG_OBJ_LOG_CONFIG = "IMG_OBJ_LOG_CONFIG";
	public static final String IMG_OBJ_LOG_FILE = "IMG_OBJ_LOG_FILE";

	// View identifiers
	public static final String HISTORY_VIEW_ID = "com.alrarix.tools.ide.sysinfo.log.ui.historyView";

}
