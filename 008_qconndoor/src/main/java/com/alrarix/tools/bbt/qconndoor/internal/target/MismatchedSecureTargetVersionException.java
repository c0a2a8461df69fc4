package com.alrarix.tools.bbt.qconndoor.internal.target;

/**
 * Thrown by waitForHello after the socket is already closed, so a caller must reconnect rather
 * than retry on this connection.
 */
public class MismatchedSecureTargetVersionException extends Exception {
	private static final long serialVersionUID = 9124538704431247894L;
	private int expectedVersion;

	/**
	 * Default constructor
	 *
	 * @param expectedVersion the version the target was expecting
	 */
	public MismatchedSecureTargetVersionException(int expectedVersion) {
		this.expectedVersion = expectedVersion;
	}
	
	/**
	 * Get target's expected version
	 *
	 * @return an integer value representing the version
	 */
	public int getExpectedVersion() {
		return expectedVersion;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Throwable#getMessage()
	 */
	public String getMessage() {
		// Reports the version the target announced in its mismatch feedback, not the version this
		// side sent.
		return "Target version mismatch. QCONNDoor version on target: " + expectedVersion;
	}
}
