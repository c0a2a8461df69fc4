/*
 * Builds help context IDs from one shared prefix for the profiler editor and launch tab.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal;

/**
 * ProfilerHelpContext
 */
public interface ProfilerHelpContext {
    String PREFIX = "com.brarovia.tad.tools.qml.help.";
    String ID_PROFILER_EDITOR = PREFIX+"profiler_editor";
    String ID_PROFILER_LAUNCH_TAB = PREFIX+"profiler_launch_tab";
}
