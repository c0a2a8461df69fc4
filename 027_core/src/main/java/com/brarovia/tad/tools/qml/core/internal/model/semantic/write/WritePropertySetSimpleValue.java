/*
 * Replaces the value of a non-array property with a simple value. First it checks that the
 * property's value type accepts the kind. Then the ValueKindSupport for that kind validates the
 * raw value and builds its AST expression, which WriteUtil.writePropertyValue writes into the
 * property.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.write;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.Property;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ValueKindSupport;
import com.brarovia.tad.tools.qml.core.model.SimpleValueKind;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;

/**
 * Creates a new value in a specific property or replaces existing value. The property has to allow
 * simpleValueKind {@link IValueType#isSimpleValueAllowed(SimpleValueKind)}.
 * 
 */
public class WritePropertySetSimpleValue {

	public static void perform(Property property, SimpleValueKind simpleValueKind, Object simpleValue) {
		WriteUtil.assertWriteAllowed(property.getOwner());

		// Array-based properties are rejected, so only single-valued properties are written here.
		if (property.isArrayValueBased()) {
			throw QMLCorePlugin.error("Unsupported operation for array properties: " + property);
		}

		if (!property.getPropertyInfo().getValueType().isSimpleValueAllowed(simpleValueKind)) {
			throw QMLCorePlugin.error("Property types does not allow simpleValueKind: " + simpleValueKind);
		}

		// create new simple value
		ValueKindSupport support = ValueKindSupport.getFor(simpleValueKind);
		// verify
		if (!support.isValidSimpleValue(simpleValue)) {
			// Validation happens before any AST is built, so an invalid value throws before
			// anything is written.
			throw QMLCorePlugin.error("Invalid simpleValue: Kind: " + simpleValueKind + ", Value: " + simpleValue);
		}
		ASTExpression newASTExpression = support.createSimpleASTExpression(simpleValue);
		WriteUtil.writePropertyValue(property, newASTExpression);
	}

}
