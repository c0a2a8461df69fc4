package com.brarovia.tad.tools.qml.core.internal.model.semantic.write;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ArrayValue;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.BlockValue;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ComponentValue;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.EnumValue;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.Property;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ReferenceValue;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.SimpleValue;
import com.brarovia.tad.tools.qml.core.model.IArrayValue;
import com.brarovia.tad.tools.qml.core.model.IAtomSelector;
import com.brarovia.tad.tools.qml.core.model.IBlockValue;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IComponentValue;
import com.brarovia.tad.tools.qml.core.model.IEnumValue;
import com.brarovia.tad.tools.qml.core.model.IModel;
import com.brarovia.tad.tools.qml.core.model.IProperty;
import com.brarovia.tad.tools.qml.core.model.IReferenceValue;
import com.brarovia.tad.tools.qml.core.model.ISignal;
import com.brarovia.tad.tools.qml.core.model.ISimpleValue;
import com.brarovia.tad.tools.qml.core.model.IValue;
import com.brarovia.tad.tools.qml.core.model.IValueOwner;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;

/**
 * Dispatches an AST update to the writer for the concrete value kind via the visitor, so each
 * kind's own parsing and rules apply.
 */
public class UpdateValue {

   /**
    * Updates the {@link IValue} using the passed in AST and returns <code>true</code> if the value has been
    * updated or <code>false</code> if not.
    * 
    * @param value
    *        the {@link IValue} to change
    * @param newIsConnected
    *        what flag to set on new or existing values as isConnected
    * @param newValueOwner
    *        who is the new owner of the value object
    * @param newASTValue
    *        the ast value to create new model values from
    * @return <code>true</code> if the {@link IValue} has changed or <code>false</code> if not
    */
   public static boolean updateFromAST(IValue value, final boolean newIsConnected,
      final IValueOwner newValueOwner, final ASTExpression newASTValue) {
      // The visitor returns a Boolean that is unboxed; every branch either returns a non-null
      // result or throws.
      boolean valueChanged = value.accept(new IAtomSelector<Boolean>() {

         public Boolean select(ISimpleValue simpleValue) {
            return UpdateSimpleValue.updateFromAST((SimpleValue) simpleValue, newIsConnected, newValueOwner,
               newASTValue);
         }

         public Boolean select(IEnumValue enumValue) {
            return UpdateEnumValue.updateFromAST((EnumValue) enumValue, newIsConnected, newValueOwner, newASTValue);
         }

         public Boolean select(IReferenceValue referenceValue) {
            return UpdateReferenceValue.updateFromAST((ReferenceValue) referenceValue, newIsConnected, newValueOwner,
               newASTValue);
         }

         public Boolean select(IComponentValue componentValue) {
            return UpdateComponentValue.updateFromAST((ComponentValue) componentValue, newIsConnected, newValueOwner,
               newASTValue);
         }

         public Boolean select(IBlockValue blockValue) {
            return UpdateBlockValue.updateFromAST((BlockValue) blockValue, newIsConnected, newValueOwner, newASTValue);
         }

         public Boolean select(IArrayValue arrayValue) {
            // Array values are always owned by a property, so the owner is cast to Property; a
            // non-Property owner fails here with a ClassCastException.
            return UpdateArrayValue.updateFromAST((ArrayValue) arrayValue, newIsConnected, (Property) newValueOwner,
               newASTValue);
         }

         // models, components, properties and signals cannot be updated this way
         public Boolean select(IModel model) {
            // Reaching one of these branches means a non-value atom was passed in; it fails loudly
            // rather than returning false.
            throw QMLCorePlugin.error("Unsupported update operation: " + model);
         }

         public Boolean select(IComponent component) {
            throw QMLCorePlugin.error("Unsupported update operation: " + component);
         }

         public Boolean select(IProperty property) {
            throw QMLCorePlugin.error("Unsupported update operation: " + property);
         }

         public Boolean select(ISignal signal) {
            throw QMLCorePlugin.error("Unsupported update operation: " + signal);
         }
      }).booleanValue();

      return valueChanged;
   }
}
