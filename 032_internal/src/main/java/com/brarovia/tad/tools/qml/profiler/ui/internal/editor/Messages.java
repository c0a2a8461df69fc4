/*
 * Holds the localized strings of the editor package, loaded through Eclipse NLS from the bundle
 * named by BUNDLE_NAME. On first use of the class, the static block runs initializeMessages, which
 * fills each public static String field from the bundle key of the same name. Renaming a field
 * without renaming its key therefore leaves that field without its text.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.editor;

import org.eclipse.osgi.util.NLS;

class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.brarovia.tad.tools.qml.profiler.ui.internal.editor.messages"; //$NON-NLS-1$
	public static String EventsToolbar_history_move_back;
	public static String EventsToolbar_history_move_forward;
	public static String ProfilerEditor_Collected;
	public static String ProfilerEditor_Collecting_Data;
	public static String ProfilerEditor_Could_not_load;
	public static String ProfilerEditor_Could_not_save;
	public static String ProfilerEditor_Do_you_want_overwrite;
	public static String ProfilerEditor_Elapsed_Time;
	public static String ProfilerEditor_EventsTabTitle;
	public static String ProfilerEditor_File_Already_Exists;
	public static String ProfilerEditor_Graphs;
	public static String ProfilerEditor_Loading_data_from_file;
	public static String ProfilerEditor_Profiling;
	public static String ProfilerEditor_Profiling_on_device;
	public static String ProfilerEditor_Save_As;
	public static String ProfilerEditor_Save_Time_Window_Title;
	public static String ProfilerEditor_Saving_data_to_file;
	public static String ProfilerEditor_TimelineTabTitle;
	public static String ProfilerEditor_Tooltip_Mode;
	public static String ProfilerEditor_Tooltip_Move_To_Next;
	public static String ProfilerEditor_Tooltip_Move_To_Previous;
	public static String ProfilerEditor_Tooltip_Save_As;
	public static String ProfilerEditor_Tooltip_Save_Window_As;
	public static String ProfilerEditor_Tooltip_Start;
	public static String ProfilerEditor_Tooltip_Zoom_In;
	public static String ProfilerEditor_Tooltip_Zoom_Out;
	/**
	 * Used by ProfilerEditorInput.getName as a String.format pattern with three arguments: project
	 * name, target host name and launch number, in that order.
	 */
	public static String ProfilerEditorInput_Null_Targed;
	public static String ProfilerEditorInput_Project_On_Targed;
	public static String SpansToolbar_showIdle;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private, so the class serves only as a holder of static fields.
	 */
	private Messages() {
	}
}
