package com.alrarix.tools.ide.qde.core;

/**
 * The launch configuration attributes of launches on a target.
 */
public interface IQDELaunchConfigurationConstants {

	/**
	 * Launch configurations store their attributes under these keys, so renaming one leaves saved
	 * values unread.
	 */
	String PREFIX = "com.alrarix.tools.ide.qde.core."; //$NON-NLS-1$

	/** The name of the target connection to launch on. */
	String ATTR_TARGET_NAME = PREFIX + "TARGET_NAME"; //$NON-NLS-1$

	/** Whether the main tab lists only targets that fit the program (boolean). */
	String ATTR_TARGET_FILTER = PREFIX + "TARGET_FILTER"; //$NON-NLS-1$

	/** The terminal the program runs on, on the target. */
	String ATTR_TARGET_USE_PTY = PREFIX + "TARGET_USE_PTY"; //$NON-NLS-1$

	/** Whether what the launch downloaded is removed from the target afterwards (boolean). */
	String ATTR_CLEAN_TARGET = PREFIX + "CLEAN_TARGET"; //$NON-NLS-1$

	/** Whether the debugger loads shared library symbols by itself (boolean). */
	String ATTR_AUTO_SOLIB = PREFIX + "AUTO_SOLIB"; //$NON-NLS-1$

	/** The perspective a debug launch switches to. */
	String ATTR_TARGET_DEBUG_PERSPECTIVE = PREFIX + "TARGET_DEBUG_PERSPECTIVE"; //$NON-NLS-1$

	/** The ids of the tools the launch runs with (a list). */
	String ATTR_TOOLS = PREFIX + "TOOLS"; //$NON-NLS-1$

	/** The folders the tools search for shared libraries (a list). */
	String ATTR_TOOLS_SOLIB_PATH = PREFIX + "TOOLS_SOLIB_PATH"; //$NON-NLS-1$

	/** The serial port the debugger reaches the target through; empty for the target agent. */
	String ATTR_DEBUG_SERIAL_PORT = PREFIX + "DEBUG_SERIAL_PORT"; //$NON-NLS-1$
}
