/*
 * Maps a qualified name of the form EnumName.EnumValue onto enum value info. isMatchingEnumValue
 * checks both parts against an IEnumInfo, and updateFromAST resolves the value part and stores it
 * through internalSet.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.write;

import com.brarovia.tad.tools.qml.core.internal.model.semantic.EnumValue;
import com.brarovia.tad.tools.qml.core.model.IEnumInfo;
import com.brarovia.tad.tools.qml.core.model.IEnumValueInfo;
import com.brarovia.tad.tools.qml.core.model.IValueOwner;
import com.brarovia.tad.tools.qml.core.util.TypeUtil;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTQualifiedName;
import com.brarovia.tad.tools.qml.parser.ast.ReadIterable;

public class UpdateEnumValue
{
	public static boolean updateFromAST(EnumValue enumValue,
	                                    boolean newIsConnected,
	                                    IValueOwner newValueOwner,
	                                    ASTExpression newASTExpression)
	{
		IEnumInfo enumInfo = enumValue.getEnumInfo();
		// A null expression resolves to null, clearing the stored value.
		IEnumValueInfo newEnumValue = resolveEnumValue(newASTExpression,
				enumInfo);
		return enumValue.internalSet(newIsConnected, newValueOwner, newEnumValue);
	}

	// ---------------------------------------
	// Implementation details
	// ---------------------------------------

	static boolean isMatchingEnumValue(ASTExpression astExpression,
	                                   IEnumInfo enumInfo)
	{
		if (astExpression instanceof ASTQualifiedName)
		{
			ASTQualifiedName qname = (ASTQualifiedName) astExpression;

			final ReadIterable<String> path = qname.getIdentifierPath();

			// Expected form: EnumName.EnumValue
			if (path != null && path.size() == 2)
			{
				// Example: for an enum named Align with a value Left, Align.Left matches; Left
				// alone has one path element and a.Align.Left has three, so both fail.
				String enumQMLName = path.get(0);
				String enumValue = path.get(1);

				if (TypeUtil.equals(enumQMLName, enumInfo.getQMLName()))
				{
					for (IEnumValueInfo evi : enumInfo.getEnumValueInfoList())
					{
						if (TypeUtil.equals(enumValue, evi.getEnumValue()))
						{
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Expects null or an expression that already passed isMatchingEnumValue; only the value part
	 * is read, because the enum name was checked there.
	 */
	static IEnumValueInfo resolveEnumValue(ASTExpression astExpression,
	                                       IEnumInfo enumInfo)
	{
		if (astExpression == null)
		{
			return null;
		}

		ASTQualifiedName qname = (ASTQualifiedName) astExpression;
		final ReadIterable<String> path = qname.getIdentifierPath();
		String enumValueID = path.get(1);
		return enumInfo.getEnumValueFor(enumValueID);
	}
}
