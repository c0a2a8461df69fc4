package com.alrarix.tools.bbt.qconndoor.internal.target;

/**
 * A connection to a target could not be made; the message says why (it has been logged).
 */
public class SecureTargetConnectionException extends Exception {
	private static final long serialVersionUID = 1L;

	public SecureTargetConnectionException(String message) {
		super(message);
	}
}
