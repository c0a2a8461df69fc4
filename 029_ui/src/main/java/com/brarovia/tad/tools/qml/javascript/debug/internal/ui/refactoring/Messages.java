/*
 * Holds localized strings for the refactoring participants; NLS fills each public static String
 * field from the matching key in the bundle named by BUNDLE_NAME when the class is first loaded.
 */
package com.brarovia.tad.tools.qml.javascript.debug.internal.ui.refactoring;

import org.eclipse.osgi.util.NLS;

/**
 * Translatable messages for qmljs refactoring.
 *
 */
public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.brarovia.tad.tools.qml.javascript.debug.internal.ui.refactoring.messages"; //$NON-NLS-1$
	
	public static String update_attributes;
	public static String config_no_longer_exists;
	public static String multi_updates;
    public static String qmljs_lc_participant;
    
    static {
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * No instances.
     */
	private Messages() {}	
}
