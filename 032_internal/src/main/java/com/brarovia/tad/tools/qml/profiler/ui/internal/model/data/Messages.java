/*
 * Holds the localized labels for profiler span types and the FPS graph. The static block has NLS
 * fill each public static String field from the bundle, matching keys to field names, so a renamed
 * field needs its key renamed too.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.model.data;

import org.eclipse.osgi.util.NLS;

class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.messages"; //$NON-NLS-1$

	public static String ProfilerData_Frame_Rendering_Thread;
	public static String ProfilerData_Painting;
	public static String ProfilerData_Compiling;
	public static String ProfilerData_Creating;
	public static String ProfilerData_Binding;
	public static String ProfilerData_Handling_Signal;
	public static String ProfilerData_QML_Engine_Thread;
	public static String ProfilerData_Image_Loading_Thread;
	public static String ProfilerData_Font_Loading;
	public static String ProfilerData_Idle;
	public static String ProfilerData_Frame_Rendering;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}

	/**
	 * This field is declared after the static block but is still filled, because NLS sets fields
	 * by reflection.
	 */
	public static String GraphBuilder_FPS;
}
