/*
 * Holds the package's localized strings; NLS fills each public static field at class load from the
 * messages bundle entry of the same name.
 */
package com.alrarix.tools.bbt.xml.core.validation;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.alrarix.tools.bbt.xml.core.validation.messages";//$NON-NLS-1$

	public static String ValidationUtil_jobName;
	public static String ValidationUtil_addBuilderJobName;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
