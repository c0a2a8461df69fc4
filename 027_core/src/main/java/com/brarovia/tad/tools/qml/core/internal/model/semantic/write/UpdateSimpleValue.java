package com.brarovia.tad.tools.qml.core.internal.model.semantic.write;

import com.brarovia.tad.tools.qml.core.internal.model.semantic.SimpleValue;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ValueKindSupport;
import com.brarovia.tad.tools.qml.core.model.IValueOwner;
import com.brarovia.tad.tools.qml.core.model.SimpleValueKind;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;

/**
 * Writing operations for {@link SimpleValue} that mainly forward calls to
 * {@link SimpleValue#internalSet(boolean, IValueOwner, Object)} while generating the proper input parameter for that
 * method.
 * 
 */
public class UpdateSimpleValue {
   
   /**
    * Updates the {@link SimpleValue} using the passed in AST and returns <code>true</code> if the value has been
    * updated or <code>false</code> if not.
    * 
    * @param simpleValue
    *        the {@link SimpleValue} to update
    * @param newIsConnected
    *        isConnected parameter that should be set on the {@link SimpleValue}
    * @param newValueOwner
    *        the owner of the {@link SimpleValue} to update
    * @param newASTExpression
    *        the expression that provides the actual value
    * @return <code>true</code> if the {@link SimpleValue} has been updated or <code>false</code> if not
    */
   public static boolean updateFromAST(SimpleValue simpleValue, boolean newIsConnected, IValueOwner newValueOwner,
      ASTExpression newASTExpression) {
      // The kind is read from the existing value, never from the AST, so the expression is always
      // parsed as the kind this value was created with.
      SimpleValueKind valueTypeKind = simpleValue.getSimpleValueKind();
      // parses the given AST according to the kind of this simple value
      Object newValue = ValueKindSupport.getFor(valueTypeKind).parseSimpleValue(newASTExpression);
      // Owner and connection flag are set together with the parsed value; the returned flag comes
      // from internalSet and reports whether anything changed.
      return simpleValue.internalSet(newIsConnected, newValueOwner, newValue);
   }
}
