/*
 * Holds the localized strings for the debug preference page; the static block has NLS fill each
 * public static String field from the bundle entry whose key matches the field name.
 */
package com.brarovia.tad.tools.qml.javascript.debug.internal.ui.preferences;

import org.eclipse.osgi.util.NLS;

/**
 * Translatable messages for the qmljs debug preference page.
 *
 */
public class Messages extends NLS {
   	/**
   	 * Base name of the properties bundle, resolved on the classpath.
   	 */
   	private static final String BUNDLE_NAME = "com.brarovia.tad.tools.qml.javascript.debug.internal.ui.preferences.messages"; //$NON-NLS-1$

    public static String jsqml_pref_page_desc;
   
    public static String targetSettings;
    public static String defaultPort;
	
	public static String enableDebugging;
	public static String askEnableDebugging;
	
	public static String QmlJsDebugPreferencePage_Error_OutOfrange;
	public static String QmlJsDebugPreferencePage_Error_InvalidNumber;
	
    static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * No instances.
	 */
	private Messages() {}

}
