package com.alrarix.tools.ide.utils;

/**
 * Thrown when a thread gives up or changes a hold on an {@link RWLock} that it does not have.
 */
public class LockNotHeld extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Thrown by RWLockImpl's upgrade, downgrade and release with a plain message.
	 */
	public LockNotHeld(String message) {
		super(message);
	}
}
