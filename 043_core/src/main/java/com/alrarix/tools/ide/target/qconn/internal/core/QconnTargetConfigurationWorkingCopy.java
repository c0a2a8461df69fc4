package com.alrarix.tools.ide.target.qconn.internal.core;

import com.alrarix.tools.ide.target.core.ITargetConfigurationWorkingCopy;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A working copy of a target-agent target's configuration, over a descriptor of its own.
 */
public class QconnTargetConfigurationWorkingCopy extends QconnTargetConfiguration implements ITargetConfigurationWorkingCopy {

	/**
	 * Changes go into this descriptor's store and reach the file only on save.
	 */
	public QconnTargetConfigurationWorkingCopy(QconnTargetDescriptor descriptor, String name) {
		init(descriptor, name);
	}

	public void setAttribute(String key, String value) {
		// A null value removes the attribute.
		descriptor.getStore().set(key, value);
	}

	public IStatus save() {
		try {
			descriptor.getStore().save();
			return Status.OK_STATUS;
		} catch (CoreException e) {
			// A write failure is returned as a status, not thrown.
			return e.getStatus();
		}
	}
}
