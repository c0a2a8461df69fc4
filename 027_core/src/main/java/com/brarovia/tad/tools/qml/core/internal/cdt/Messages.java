/*
 * Holds the localized problem texts for the Qt SIGNAL/SLOT checker, loaded through Eclipse NLS
 * from the bundle named below.
 */
package com.brarovia.tad.tools.qml.core.internal.cdt;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.brarovia.tad.tools.qml.core.internal.cdt.messages"; //$NON-NLS-1$

    public static String Function_Not_Resolved_Msg;

    public static String Parameter_Not_Resolved_Msg;

    public static String Missing_Parameter_Msg;

    public static String SignalSlot_Not_Defined_Msg;

    static {
        // Fills each field from the bundle key of the same name when the class loads.
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages() {
        // Do not instantiate
    }
}
