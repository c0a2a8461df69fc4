/*
 * Detaches a component from whatever holds it, choosing the action by the kind of its owner: a
 * model loses its root component, an array value drops the component's value, and a property has
 * its value reset. Any other owner kind raises an internal error.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.write;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ArrayValue;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.Component;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.Property;
import com.brarovia.tad.tools.qml.core.model.IComponentOwner;
import com.brarovia.tad.tools.qml.core.model.IComponentValue;
import com.brarovia.tad.tools.qml.core.model.IModel;
import com.brarovia.tad.tools.qml.core.model.IValueOwner;
import com.brarovia.tad.tools.qml.core.internal.model.SemanticModel;

/**
 * Removes the component from its parent. The Component must be accessible from model root.
 * 
 */
public class WriteComponentRemoveFromParent {

	/**
	 * @param component
	 *            must be accessible from model root
	 */
	public static void perform(Component component) {
		WriteUtil.assertWriteAllowed(component);

		IComponentOwner owner = component.getOwner();
		// A component owned directly by the model is its root, so removal clears the model's root
		// instead of editing a value.
		if (owner instanceof IModel) {
			WriteModelSetRootComponent.performRemove((SemanticModel) owner);
		} else if (owner instanceof IComponentValue) {
			IComponentValue componentValue = (IComponentValue) owner;
			IValueOwner valueOwner = componentValue.getOwner();
			// The component is wrapped in a component value, and that value's own owner decides
			// whether one array element is removed or the whole property is reset.
			if (valueOwner instanceof ArrayValue) {
				WriteArrayValueRemoveValue.perform((ArrayValue) valueOwner, componentValue);
			} else if (valueOwner instanceof Property) {
				WritePropertyResetValue.perform((Property) valueOwner);
			} else {
				throw QMLCorePlugin.error("Internal error: Unknown type of component value owner: " + valueOwner);
			}
		} else {
			throw QMLCorePlugin.error("Internal error: Unknown type of component owner: " + owner);
		}

	}

}
