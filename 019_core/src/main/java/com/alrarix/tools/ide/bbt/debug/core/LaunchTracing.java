/*
 * Writes launch trace messages against one shared timer, entireLaunch, under the plug-in's timers
 * trace option; resetTimer adds that timer afresh.
 */
package com.alrarix.tools.ide.bbt.debug.core;

import com.alrarix.tools.utils.TimedTracing;

public class LaunchTracing {
	public static final String TRACE  = BBTDebugCore.PLUGIN_ID + "/timers";
	private static TimedTracing logger = new TimedTracing(TRACE);
	
	private static String entireLaunchTimer = "entireLaunch";

	public static void trace(String msg){
		logger.traceTimer(entireLaunchTimer, msg);
	}
	
	public static void resetTimer(){
		logger.addTimer(entireLaunchTimer);
	}
}
