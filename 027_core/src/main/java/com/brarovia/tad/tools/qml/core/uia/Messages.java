/*
 * Holds the message texts for asset problem markers; the static block has NLS load the messages
 * bundle and fill each public static String field from the key of the same name.
 */
package com.brarovia.tad.tools.qml.core.uia;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.brarovia.tad.tools.qml.core.uia.messages"; //$NON-NLS-1$

	public static String AssetMonitor_No_Default_Asset_Msg;
	public static String AssetMonitor_Asset_Name_Too_Long_Msg;
	public static String AssetMonitor_Asset_Has_Too_Many_Entries_Msg;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
