package com.alrarix.tools.ide.core.app;

/** An option given without the value it takes. */
public class MissingValueException extends UsageException {

	private static final long serialVersionUID = 1L;

	public MissingValueException(String key) {
		// E.g. key "-o" gives "Missing value for option -o".
		super("Missing value for option " + key); //$NON-NLS-1$
	}
}
