package com.alrarix.tools.ide.qde.debug.internal.core.dsf;

/**
 * What a launch on a target does: run the program, debug or profile it from its start, or attach
 * the debugger or profiler to a program that already runs.
 */
public enum QDELaunchSessionType {
	/**
	 * A "run" launch is RUN even when the configuration's start mode is attach.
	 */
	RUN,
	DEBUG,
	/**
	 * DEBUGATTACH and PROFILEATTACH are the kinds QDEDSFGDBBackend.isAttachSession counts.
	 */
	DEBUGATTACH,
	PROFILE,
	PROFILEATTACH
}
