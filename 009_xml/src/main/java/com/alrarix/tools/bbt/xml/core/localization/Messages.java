/*
 * Static text holder: the static initializer has NLS fill L10nMgr_langExists from the messages
 * bundle when the class loads.
 */
package com.alrarix.tools.bbt.xml.core.localization;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.alrarix.tools.bbt.xml.core.localization.messages"; //$NON-NLS-1$
	public static String L10nMgr_langExists;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
