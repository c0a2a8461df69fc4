/*
 * Wraps native engine failures as runtime exceptions whose message is a resource-bundle key.
 * create maps a numeric result to one of the keys, and getMessage turns the key into text from the
 * messages bundle.
 */
package com.brarovia.tad.tools.qml.sim;

import java.util.ResourceBundle;

public class RuntimeEngineException extends RuntimeException {

	/**
	 * Loaded once when the class initialises, so every instance resolves keys against the same
	 * bundle.
	 */
	private static final ResourceBundle messages = ResourceBundle.getBundle("com.brarovia.tad.tools.qml.sim.messages"); //$NON-NLS-1$

	static final int RunErrorIncompatibleCallerThread = -1;
	static final int RunErrorOpenGL = 1;
	static final int RunErrorNoRenderEngine = 2;
	static final int RunErrorNoServerContext = 3;
	static final int RunErrorServerContextLoad = 4;

	/**
	 * Maps a result code to a key: for example 4 becomes "error.RunErrorServerContextLoad", and
	 * any code without a constant, such as 0 or 5, becomes "error.unknown".
	 */
	static Exception create(int result) {
		switch(result) {
		case RunErrorIncompatibleCallerThread: return new RuntimeEngineException("error.RunErrorIncompatibleCallerThread"); //$NON-NLS-1$
		case RunErrorOpenGL: return new RuntimeEngineException("error.RunErrorOpenGL"); //$NON-NLS-1$
		case RunErrorNoRenderEngine: return new RuntimeEngineException("error.RunErrorNoRenderEngine"); //$NON-NLS-1$
		case RunErrorNoServerContext: return new RuntimeEngineException("error.RunErrorNoServerContext"); //$NON-NLS-1$
		case RunErrorServerContextLoad: return new RuntimeEngineException("error.RunErrorServerContextLoad"); //$NON-NLS-1$
		default: return new RuntimeEngineException("error.unknown"); //$NON-NLS-1$
		}
	}

	public RuntimeEngineException(String message) {
		super(message);
	}

	public RuntimeEngineException(String message, Throwable cause) {
		super(message, cause);
	}

	public RuntimeEngineException(Throwable cause) {
		super(cause);
	}

	@Override
	public String getMessage() {
		String superMsg = super.getMessage();
		// A message that is not a bundle key is returned unchanged, so plain text passed to a
		// constructor still reads as written.
		return messages.containsKey(superMsg) ? messages.getString(superMsg) : superMsg;
	}
}
