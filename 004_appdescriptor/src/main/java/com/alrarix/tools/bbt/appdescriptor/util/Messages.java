/*
 * Holds the localized labels for ProxyOrientKind; the static initializer uses NLS to fill each
 * public static String field from the bundle named by BUNDLE_NAME.
 */
package com.alrarix.tools.bbt.appdescriptor.util;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	
	private static final String BUNDLE_NAME = "com.alrarix.tools.bbt.appdescriptor.util.messages"; //$NON-NLS-1$

	public static String ProxyOrientKind_autoOrient;

	public static String ProxyOrientKind_default;

	public static String ProxyOrientKind_landscape;

	public static String ProxyOrientKind_portrait;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
