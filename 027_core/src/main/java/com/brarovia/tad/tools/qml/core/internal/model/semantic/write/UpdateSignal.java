/*
 * Updates a signal's handler from its named AST member, following the same pattern as named
 * properties. A block resolver decides whether the current BlockValue is reused. A mismatched old
 * block is detached, and the kept or new block is updated with the signal as owner before
 * internalSet.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.write;

import com.brarovia.tad.tools.qml.core.internal.model.SemanticModel;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.BlockValue;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.Signal;
import com.brarovia.tad.tools.qml.parser.IIdentity;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;

public class UpdateSignal
{
	public static boolean updateFromAST(Signal signal,
	                                    boolean newIsConnected,
	                                    ASTQMLNamedValue newASTNamedValue)
	{
		boolean hierarchy = false;

		BlockValue value = signal.getBlockValue();
		SemanticModel model = signal.getModel();

		IIdentity newASTIdentity = newASTNamedValue == null ? null : newASTNamedValue
				.getUniqueID();
		ASTExpression newASTValue = newASTNamedValue == null ? null : newASTNamedValue
				.getValue();

		// Signals always use a block resolver, unlike properties, whose resolver depends on the
		// value type.
		NonArrayValueResolver.BlockResolver resolver = NonArrayValueResolver.createFallbackBlockResolver(
				model, newASTValue);
		if (!resolver.isMatchingValueByIdentityAndType(value))
		{
			// The old block is detached by updating it as disconnected with no AST node.
			if (value != null)
			{
				// UpdateComponent non-existing value to remove all its children
				// elements
				UpdateBlockValue.updateFromAST(value, false, null, null);
				hierarchy = true;
			}

			// note that resolver.createValue() may return null
			value = resolver.createValue();
		}

		// Step 2. Value
		// --------------

		if (value != null)
		{
			// A null newASTNamedValue gives null identity and expression, so the handler is
			// recorded as absent.
			if (UpdateBlockValue.updateFromAST(value, newIsConnected, signal,
					newASTValue))
			{
				hierarchy = true;
			}
		}

		// Final step
		return signal.internalSet(hierarchy, newIsConnected, newASTIdentity,
				value);
	}
}
