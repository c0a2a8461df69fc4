/*
 * Holds localized strings, which NLS fills from the messages bundle into the static fields when
 * the class loads.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.model;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.brarovia.tad.tools.qml.profiler.ui.internal.model.messages"; //$NON-NLS-1$
	public static String ProfilerDataReader_File_is_not_CSprof_trace;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
