package com.alrarix.tools.ide.utils.target;

import java.io.IOException;

/**
 * A target service refused a request or answered with what the client cannot read, as opposed to
 * a broken connection (a plain {@link IOException}).
 */
public class QConnException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * Catch this before IOException to tell a refusal from a lost connection.
	 */
	public QConnException(String message) {
		super(message);
	}
}
