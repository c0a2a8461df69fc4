package com.alrarix.tools.ide.SystemProfiler.core.parser;

/** The state an element is in, a thread state code (TraceCodes.CLASS_THREAD). */
public class ElementState {
	/**
	 * The code of the thread event that set this state.
	 */
	final int fState;

	public ElementState(int state) {
		fState = state;
	}

	public int getState() {
		return fState;
	}
}
