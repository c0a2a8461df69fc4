package com.brarovia.tad.tools.qml.core.internal.model.semantic.write;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.Property;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTSimpleName;

/**
 * Creates a new reference to a component in a specific property or replaces existing value. The property has to allow
 * references {@link IValueType#isReferenceAllowed()}.
 * 
 */
public class WritePropertySetReferenceValue {

	/**
	 * @param instanceID
	 *            must satisfy {@link WriteUtil#isValidInstanceID(String)}
	 */
	public static void perform(Property property, String instanceID) {
		WriteUtil.assertWriteAllowed(property.getOwner());
		if (property.isArrayValueBased()) {
			throw QMLCorePlugin.error("Unsupported operation for array properties: " + property);
		}
		// Reference support is checked before the id is validated, so a property without reference
		// support fails regardless of the id.
		if (!property.getPropertyInfo().getValueType().isReferenceAllowed()) {
			throw QMLCorePlugin.error("Property does not allow components: " + property);
		}
		// The id is only checked for form; nothing here requires a component with that id to
		// exist.
		if (!WriteUtil.isValidInstanceID(instanceID)) {
			throw QMLCorePlugin.error("Invalid instanceID: " + instanceID);
		}

		ASTExpression newASTExpression = new ASTSimpleName(instanceID);
		// The expression is a simple name holding the instance id.
		WriteUtil.writePropertyValue(property, newASTExpression);
	}

}
