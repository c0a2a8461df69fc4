/*
 * Supplies the events view with localized labels: each public static String field receives the
 * text stored under the key of the same name in the message bundle named by BUNDLE_NAME.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.view.events;

import org.eclipse.osgi.util.NLS;

class Messages extends NLS
{
    private static final String BUNDLE_NAME = "com.brarovia.tad.tools.qml.profiler.ui.internal.view.events.messages"; //$NON-NLS-1$

    public static String ProfilerEventsView_Callee;
    public static String ProfilerEventsView_Caller;
    public static String ProfilerEventsView_Calls;
    public static String ProfilerEventsView_Details;
    public static String ProfilerEventsView_QML_Processing;
    public static String ProfilerEventsView_Location;
    public static String ProfilerEventsView_MaxTime;
    public static String ProfilerEventsView_MeanTime;
    public static String ProfilerEventsView_MedianTime;
    public static String ProfilerEventsView_MinTime;
    public static String ProfilerEventsView_Percent;
    public static String ProfilerEventsView_QML_Engine_Thread;
    public static String ProfilerEventsView_Rendering;
    public static String ProfilerEventsView_Frame_Rendering;
    public static String ProfilerEventsView_Frame_Rendering_Thread;
    public static String ProfilerEventsView_Image_Loading;
    public static String ProfilerEventsView_Image_Loading_Thread;
    public static String ProfilerEventsView_TotalTime;
    public static String ProfilerEventsView_Type;

    /**
     * Runs when the class is initialised, so the fields are filled before any other code reads
     * them; renaming a field means renaming its key in the bundle too.
     */
    static
    {
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Private so no instance is created; all access goes through the static fields.
     */
    private Messages()
    {
    }
}
