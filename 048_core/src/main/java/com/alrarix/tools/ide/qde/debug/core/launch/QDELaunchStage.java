package com.alrarix.tools.ide.qde.debug.core.launch;

/**
 * The stages of a launch on a target, in the order a launch passes them: the launch starts, the
 * program is downloaded to the target, the launch has started the program (held), and the held
 * program is released. A launch passes each stage at most once.
 */
public enum QDELaunchStage {
	/**
	 * enterStage compares stages by declaration order, so reordering these constants changes which
	 * stage may follow which.
	 */
	PRE_LAUNCH,
	PRE_DOWNLOAD,
	POST_DOWNLOAD,
	POST_LAUNCH,
	PRE_RELEASE,
	POST_RELEASE
}
