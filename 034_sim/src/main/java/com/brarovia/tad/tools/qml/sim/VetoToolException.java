package com.brarovia.tad.tools.qml.sim;

/**
 * Class representing explicit exception denying access to QML Tool to users.
 * Contains explanation what went wrong and how user can rectify it.
 */
public class VetoToolException extends Exception {

	/**
	 * @param explanation Explanation of what is wrong that caused tools to not operate
	 * and how user should fix that
	 */
	public VetoToolException(String explanation) {
		// The explanation becomes the exception message and should be phrased for the user, not as
		// a debug trace.
		super(explanation);
	}
}
