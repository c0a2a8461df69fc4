/*
 * Updates a Property either from a named AST member or from the expressions collected for the
 * default property. The two entry points are exclusive and throw when given the wrong kind of
 * property. For a named non-array property, NonArrayValueResolver decides whether the current
 * value is reused or replaced; the resulting value is then updated with the property as owner
 * before internalSet.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.write;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.model.SemanticModel;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ArrayValue;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.Property;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.Value;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.parser.IIdentity;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;

import java.util.List;

public class UpdateProperty
{
	/**
	 * A null newASTNamedValue means no member exists, so identity and expression are null and the
	 * value is updated as absent.
	 */
	public static boolean updateFromASTNamedProperty(Property property,
	                                                 boolean newIsConnected,
	                                                 ASTQMLNamedValue newASTNamedValue)
	{
		if (property.isDefaultProperty())
		{
			throw QMLCorePlugin
					.error("This method can handle only named properties: " + property); //$NON-NLS-1$
		}

		boolean hierarchy = false;

		Value value = property.getValue();
		IPropertyInfo propertyInfo = property.getPropertyInfo();
		SemanticModel model = property.getModel();

		IIdentity newASTIdentity = newASTNamedValue == null ? null
				: newASTNamedValue.getUniqueID();
		ASTExpression newASTValue = newASTNamedValue == null ? null
				: newASTNamedValue.getValue();

		// Array properties keep their existing value object and only update it; replacement
		// applies to non-array values.
		if (!propertyInfo.isArray())
		{
			NonArrayValueResolver resolver = NonArrayValueResolver.create(
					model, propertyInfo.getValueType(), newASTValue);
			if (!resolver.isMatchingValueByIdentityAndType(value))
			{
				// A mismatched old value is updated as disconnected with no AST, detaching its
				// children, and the hierarchy is marked changed.
				if (value != null)
				{
					// UpdateComponent non-existing value to remove all its children
					// elements
					UpdateValue.updateFromAST(value, false, null, null);
					hierarchy = true;
				}

				// note that resolver.createValue() may return null
				value = resolver.createValue();
			}
		}

		// Step 2. Value
		// --------------

		if (value != null)
		{
			// The value, whether reused or new, receives the property as owner and the raw value
			// expression.
			if (UpdateValue.updateFromAST(value, newIsConnected, property,
					newASTValue))
			{
				hierarchy = true;
			}
		}

		// Final step
		return property.internalSetNamedProperty(hierarchy, newIsConnected,
				newASTIdentity, value);
	}

	public static boolean updateFromASTDefaultProperty(Property property,
	                                                   boolean newIsConnected,
	                                                   List<ASTExpression> newASTDefaultList)
	{
		if (!property.isDefaultProperty())
		{
			throw QMLCorePlugin
					.error("This method can handle only default properties: " + property); //$NON-NLS-1$
		}

		boolean hierarchy = false;

		// The cast expects a default property's value to be an ArrayValue; the expression list is
		// passed on in source order.
		ArrayValue arrayValue = (ArrayValue) property.getValue();

		if (UpdateArrayValue.updateFromASTDefaultProperty(arrayValue,
				newIsConnected, property, newASTDefaultList))
		{
			hierarchy = true;
		}

		// Final step
		return property.internalSetDefaultProperty(hierarchy, newIsConnected);
	}
}
