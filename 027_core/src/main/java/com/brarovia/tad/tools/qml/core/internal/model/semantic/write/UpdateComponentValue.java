/*
 * Updates a ComponentValue from an AST expression. The current Component is reused when
 * UpdateComponent.isMatchingComponentByIdentityAndType accepts it; otherwise the old one is
 * detached and a replacement is created. The chosen component is then updated with the value as
 * its owner. isMatchingComponentValue is a separate test of whether an expression can serve as a
 * component value for a given base type.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.write;

import com.brarovia.tad.tools.qml.core.internal.model.SemanticModel;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.Component;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ComponentValue;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IModelInfo;
import com.brarovia.tad.tools.qml.core.model.IValueOwner;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;

public class UpdateComponentValue
{
	public static boolean updateFromAST(ComponentValue componentValue,
	                                    boolean newIsConnected,
	                                    IValueOwner newValueOwner,
	                                    ASTExpression newASTExpression)
	{
		Component newComponent = componentValue.getComponent();
		boolean hierarchy = false;
		// The cast expects either null or an ASTQMLObject.
		ASTQMLObject newASTObject = (ASTQMLObject) newASTExpression;

		SemanticModel model = componentValue.getModel();
		IComponentInfo allowedComponentInfo = componentValue
				.getAllowedComponentInfo();

		if (!UpdateComponent.isMatchingComponentByIdentityAndType(newComponent,
				allowedComponentInfo, newASTObject))
		{
			// A mismatched old component is updated as disconnected with no AST, detaching its
			// subtree before it is replaced.
			if (newComponent != null)
			{
				// UpdateComponent non-existing component to remove all its
				// children elements
				UpdateComponent.updateFromAST(newComponent, false, null, null);
				hierarchy = true;
			}

			if (newASTObject != null)
			{
				newComponent = UpdateComponent.createComponent(model, allowedComponentInfo,
						newASTObject);

				// A present AST object must yield a component, so a null here ends the update with
				// an exception instead of storing an empty value.
				if (newComponent == null)
				{
					throw new IllegalStateException(
							"Null component created for ASTQMLObject: " + newASTObject); //$NON-NLS-1$
				}
			}
			else
			{
				newComponent = null;
			}
		}

		if (newComponent != null)
		{
			// The component is updated as connected with this value as owner whatever
			// newIsConnected is; the value's own state goes to internalSet.
			if (UpdateComponent.updateFromAST(newComponent, true, componentValue, newASTObject))
			{
				hierarchy = true;
			}
		}

		return componentValue.internalSet(hierarchy, newIsConnected, newValueOwner, newComponent);
	}

	// ---------------------------------------
	// Implementation details
	// ---------------------------------------

	static boolean isMatchingComponentValue(ASTExpression astExpression,
	                                        IModelInfo modelInfo,
	                                        IComponentInfo baseComponentInfo,
	                                        boolean allowCustomComponent)
	{
		// A known QML name passes only if it is or derives from the base info. An unknown name
		// passes only when custom components are allowed. Non-objects and objects without a simple
		// ID fail.
		if (astExpression instanceof ASTQMLObject)
		{
			String simpleID = UpdateUtil.resolveASTQMLObjectSimpleID((ASTQMLObject) astExpression);
			if (simpleID != null)
			{
				IComponentInfo found = modelInfo
						.getComponentInfoOrNullForQMLName(simpleID);

				if (found != null)
				{
					// it is real component
					if (found.isOrIsDerivedFrom(baseComponentInfo))
					{
						return true;
					}
				}
				else
				{
					// may be a derived component
					if (allowCustomComponent)
					{
						return true;
					}
				}
			}
		}

		return false;
	}
}
