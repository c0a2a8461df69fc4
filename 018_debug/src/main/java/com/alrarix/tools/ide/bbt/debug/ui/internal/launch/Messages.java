/*
 * Holds the localised strings for this package; NLS fills each public static field from the
 * properties bundle with the key of the same name when the class loads.
 */
package com.alrarix.tools.ide.bbt.debug.ui.internal.launch;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.alrarix.tools.ide.bbt.debug.ui.internal.launch.messages"; //$NON-NLS-1$
	public static String BBTArgumentsTab_ProgramArguments;
	public static String BBTArgumentsTab_1;
	public static String BBTArgumentsTab_ArgumentsTab;
	static {
		// initialize resource bundle
		NLS.initializeMessages( BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private constructor: the class is used only through its static fields.
	 */
	private Messages() {
	}
}
