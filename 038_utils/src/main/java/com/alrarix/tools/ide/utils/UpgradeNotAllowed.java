package com.alrarix.tools.ide.utils;

/**
 * Thrown when a read hold on an {@link RWLock} may not become a write hold.
 */
public class UpgradeNotAllowed extends Exception {

	private static final long serialVersionUID = 1L;

	public UpgradeNotAllowed(String message) {
		super(message);
	}
}
