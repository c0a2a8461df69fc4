package com.alrarix.tools.bbt.core.sdk;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

/**
 * Thrown when a job needs an SDK whose validator reports an error; the status tells what is
 * wrong with the SDK.
 */
public class InvalidSDKException extends CoreException {

	/**
	 * Stable version number for serialised form, inherited from CoreException being Serializable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The status should be the validator's error, so its message tells what is missing.
	 */
	public InvalidSDKException(IStatus status) {
		super(status);
	}
}
