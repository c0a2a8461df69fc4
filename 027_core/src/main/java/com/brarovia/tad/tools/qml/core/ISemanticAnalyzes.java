/*
 * Semantic queries on the QML AST: for an element, its model info and declaration link; for an
 * expression, its type info. TypeMismatchException carries messages about conflicting value types.
 */
package com.brarovia.tad.tools.qml.core;

import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.ITypeInfo;
import com.brarovia.tad.tools.qml.core.model.IValueType;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;

public interface ISemanticAnalyzes
{

	public IElementSemantics getElementSemantics(ASTElement astElement);

	public ITypeInfo getExpressionType(ASTExpression expression);

	public static interface IElementSemantics
	{
		IAtomInfo getModelElementInfo();
		
		IAtomInfo.ILink getDeclaration();
	}

	public static final class TypeMismatchException extends Exception
	{
		private static final long serialVersionUID = -5011996566534895885L;

		public TypeMismatchException(String msg)
		{
			super(msg);
		}
		
		public TypeMismatchException(IValueType t1, IValueType t2)
		{
			// Each type's toString fills the format, for example "Type mismatch: A B" for types
			// printing as A and B.
			super(String.format("Type mismatch: %s %s", t1, t2));
		}
		
		public TypeMismatchException(String msg, IValueType vt)
		{
			// The message and the type are joined with no separator, so "Expected " plus a type
			// printing as T gives "Expected T".
			super(msg+vt);
		}
	}


}
