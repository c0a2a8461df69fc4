/*
 * Treats a reference as a simple name's ID. isMatchingReferenceValue accepts only an ASTSimpleName
 * with a non-null ID, and updateFromAST stores that ID, or null for a null expression, through
 * internalSet.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.write;

import com.brarovia.tad.tools.qml.core.internal.model.semantic.ReferenceValue;
import com.brarovia.tad.tools.qml.core.model.IValueOwner;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTSimpleName;

public class UpdateReferenceValue
{
	public static boolean updateFromAST(ReferenceValue referenceValue,
	                                    boolean newIsConnected,
	                                    IValueOwner newValueOwner,
	                                    ASTExpression newASTExpression)
	{
		String newInstanceID = resolveReferenceValue(newASTExpression);
		return referenceValue.internalSet(newInstanceID, newIsConnected, newValueOwner);
	}

	// ---------------------------------------
	// Implementation details
	// ---------------------------------------

	static boolean isMatchingReferenceValue(ASTExpression astExpression)
	{
		// Any other expression type, such as a qualified name, is not a reference.
		if (astExpression instanceof ASTSimpleName)
		{
			String id = ((ASTSimpleName) astExpression).getID();
			if (id != null)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Expects null or an ASTSimpleName, which isMatchingReferenceValue checks first.
	 */
	static String resolveReferenceValue(ASTExpression astExpression)
	{
		if (astExpression == null)
		{
			return null;
		}

		return ((ASTSimpleName) astExpression).getID();
	}
}
