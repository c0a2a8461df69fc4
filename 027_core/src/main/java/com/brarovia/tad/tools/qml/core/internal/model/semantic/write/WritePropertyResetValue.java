package com.brarovia.tad.tools.qml.core.internal.model.semantic.write;

import com.brarovia.tad.tools.qml.core.internal.model.semantic.ArrayValue;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.Property;
import com.brarovia.tad.tools.qml.core.model.IValue;

/**
 * Completely removes the value from the Property. This may also remove a diversity of ASTElements if the existing value
 * expression was complex.
 * 
 */
public class WritePropertyResetValue {

	/**
	 * @param property
	 *            the property is accessible from ModelRoot
	 */
	public static void perform(Property property) {
		WriteUtil.assertWriteAllowed(property.getOwner());
		// Array-based properties are cleared by removing every array value instead of removing
		// named members.
		if (property.isArrayValueBased()) {
			ArrayValue arrayValue = (ArrayValue) property.getValue();
			WriteArrayValueRemoveValue.performAll(arrayValue);
		} else {
			IValue value = property.getValue();
			if (value != null) {
				// Every member with the property's QML name is removed, which also covers
				// duplicate assignments.
				WriteUtil.removeAllMembersWithName(property.getOwner(), property.getPropertyInfo().getQMLName());
				// recursive reset (top-level)
				UpdateValue.updateFromAST(value, false, null, null);
				// Clearing the property is skipped when it has no value, so a reset of an empty
				// property marks nothing dirty.
				property.internalSetNamedProperty(true, false, null, null);
				WriteUtil.markDirtyHierachyFlagsUpToRoot(property);
			}
		}
	}

}
