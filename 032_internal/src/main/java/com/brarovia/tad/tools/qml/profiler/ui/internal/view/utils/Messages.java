/*
 * Holds the localized texts for the file and time helpers; the static block has NLS fill each
 * public static field from the bundle entry whose key matches the field name.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils;

import org.eclipse.osgi.util.NLS;

/**
 * Message initializer
 * 
 */
class Messages extends NLS {
	/** Bundle name. */
	private static final String BUNDLE_NAME = "com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils.messages"; //$NON-NLS-1$
	/**
	 * Used with String.format, which passes the file name first and the project name second.
	 */
	public static String FileUtils_Could_not_open_file;
	public static String TimeUtils_hour;
	public static String TimeUtils_less_1us;
	public static String TimeUtils_less_1ms;
	public static String TimeUtils_min;
	public static String TimeUtils_sec;
	public static String TimeUtils_msec;
	public static String TimeUtils_usec;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Constructor.
	 */
	private Messages() {
	}
}
