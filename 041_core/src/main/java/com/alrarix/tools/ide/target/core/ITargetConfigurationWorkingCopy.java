package com.alrarix.tools.ide.target.core;

import org.eclipse.core.runtime.IStatus;

/**
 * A copy of a target configuration whose changed attributes are kept only once it is saved.
 */
public interface ITargetConfigurationWorkingCopy extends ITargetConfiguration {

	/** Sets an attribute; a null value removes it. */
	void setAttribute(String key, String value);

	/** Writes the attributes where the configuration is kept. */
	IStatus save();
}
