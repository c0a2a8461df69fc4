/*
 * Clears a signal's block value. If one is set, the signal's named members are removed from its
 * owner, the old value is reset recursively, the signal is cleared, and the hierarchy is marked
 * dirty. Otherwise nothing changes.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.write;

import com.brarovia.tad.tools.qml.core.internal.model.semantic.Signal;
import com.brarovia.tad.tools.qml.core.model.IValue;

public class WriteSignalResetValue {

	/**
	 * @param signal
	 *            the signal is accessible from ModelRoot
	 */
	public static void perform(Signal signal) {
		WriteUtil.assertWriteAllowed(signal.getOwner());

		IValue value = signal.getBlockValue();
		if (value != null) {
			WriteUtil.removeAllMembersWithName(signal.getOwner(), signal.getSignalInfo().getQMLName());
			// recursive reset (top-level)
			UpdateValue.updateFromAST(value, false, null, null);
			signal.internalSet(true, false, null, null);
			WriteUtil.markDirtyHierachyFlagsUpToRoot(signal);
		}

	}

}
