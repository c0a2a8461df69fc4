package com.alrarix.tools.ide.core.app;

/** A command line that does not follow the application's usage. */
public class UsageException extends Exception {

	private static final long serialVersionUID = 1L;

	public UsageException(String message) {
		// Subclasses supply the full message; catching this type covers them all.
		super(message);
	}
}
