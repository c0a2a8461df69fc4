/*
 * Holds the localized strings for this package. When the class loads, the static block reads the
 * bundle named by BUNDLE_NAME and fills each public static String field from the key with the same
 * name. That is why the fields must stay public, static and non-final.
 */
package com.alrarix.tools.ide.bbt.internal.core.mbs;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.alrarix.tools.ide.bbt.internal.core.mbs.messages"; //$NON-NLS$

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Never instantiated; only the static fields are used.
	 */
	private Messages() {
	}

	public static String MBSUtil_device;
	public static String MBSUtil_simulator;
	public static String NewProjectDescriptor_assetsFolderDefaultName;
	public static String NewProjectDescriptor_macroCommentBuildname;
}
