/*
 * Binds each public static String field to the same-named key in the messages bundle, loaded once
 * by the static initializer.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.view.common;

import org.eclipse.osgi.util.NLS;

class Messages extends NLS
{
    private static final String BUNDLE_NAME = "com.brarovia.tad.tools.qml.profiler.ui.internal.view.common.messages"; //$NON-NLS-1$

    public static String ProfilerFigure_Time;

    static
    {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages() {}
}
