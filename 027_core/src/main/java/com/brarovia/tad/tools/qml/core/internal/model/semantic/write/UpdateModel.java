/*
 * Top of the update chain. A SemanticModel is brought in line with a parsed ASTQML by reusing or
 * replacing its root component and then updating that root with the model as owner. With a null
 * ASTQML the old root is detached, and internalSet receives a null identity and a null root.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.write;

import com.brarovia.tad.tools.qml.core.internal.model.SemanticModel;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.Component;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IModelInfo;
import com.brarovia.tad.tools.qml.parser.IIdentity;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;

public class UpdateModel
{
	public static boolean updateFromAST(final SemanticModel model,
	                                    final ASTQML newASTQML)
	{
		boolean hierarchy = false;

		Component rootComponent = model.getRootComponent();
		IIdentity newASTIdentity = newASTQML == null ? null : newASTQML
				.getUniqueID();

		final IModelInfo modelInfo = model.getModelInfo();
		final IComponentInfo rootBaseComponentInfo = modelInfo.getRootBaseComponentInfo();
		final ASTQMLObject newASTRoot = newASTQML == null ? null : newASTQML.getRootObject();

		// ---------------------------
		// Step 1. RootComponent
		// ---------------------------

		if (!UpdateComponent.isMatchingComponentByIdentityAndType(rootComponent,
				rootBaseComponentInfo, newASTRoot))
		{
			// A root whose identity or type no longer fits is updated as disconnected with no AST
			// to detach its subtree.
			if (rootComponent != null)
			{
				// UpdateComponent non-existing component to remove all its
				// children elements
				UpdateComponent.updateFromAST(rootComponent, false, null, null);
				hierarchy = true;
			}

			// createComponent can still return null here, in which case the model ends up with no
			// root.
			rootComponent = newASTRoot == null ? null : UpdateComponent.createComponent(
					model, rootBaseComponentInfo, newASTRoot);
		}

		if (rootComponent != null)
		{
			// The root is always updated as connected, with the model as its owner.
			if (UpdateComponent.updateFromAST(rootComponent, true, model,
					newASTRoot))
			{
				hierarchy = true;
			}
		}

		// Final step
		return model.internalSet(hierarchy, newASTIdentity, rootComponent);
	}
}
