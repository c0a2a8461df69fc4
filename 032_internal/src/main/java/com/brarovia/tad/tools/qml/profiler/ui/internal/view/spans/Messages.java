/*
 * Holds localized tooltip strings for the spans view, filled by Eclipse NLS from the messages
 * bundle named by BUNDLE_NAME.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.view.spans;

import org.eclipse.osgi.util.NLS;

class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.brarovia.tad.tools.qml.profiler.ui.internal.view.spans.messages";

    private Messages() {
    }

    public static String SpanToolTipFigure_Duration;
    public static String SpanToolTipFigure_Timestamp;

    public static String TreeItemToolTipFigure_Max;
    public static String TreeItemToolTipFigure_Mean;
    public static String TreeItemToolTipFigure_Median;
    public static String TreeItemToolTipFigure_Min;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }
}
