package com.alrarix.tools.ide.core.app;

/** A required option that the command line lacks. */
public class MissingOptionException extends UsageException {

	private static final long serialVersionUID = 1L;

	public MissingOptionException(String key) {
		// E.g. key "-o" gives "Missing required option -o".
		super("Missing required option " + key); //$NON-NLS-1$
	}
}
