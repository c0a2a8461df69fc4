package com.brarovia.tad.tools.qml.core.internal.model.semantic.write;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ArrayValue;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.SimpleValue;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ValueKindSupport;
import com.brarovia.tad.tools.qml.core.model.SemanticModelUtils;
import com.brarovia.tad.tools.qml.core.model.SimpleValueKind;
import com.brarovia.tad.tools.qml.parser.ast.ASTArray;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;

/**
 * Writing operations for {@link ArrayValue} that insert an {@link SimpleValue} on a specified position.
 * 
 */
public class WriteArrayValueInsertSimpleValue {

   /**
    * Adds a new {@link SimpleValue} containing the given <code>simpleValue</code> and with the given
    * <code>simpleValueKind</code> to the {@link ArrayValue} at the given <code>index</code>.
    * 
    * @param arrayValue
    *        the {@link ArrayValue} to add the new {@link SimpleValue} to
    * @param index
    *        the index of the new {@link SimpleValue} inside the {@link ArrayValue} (thereby increasing the current size
    *        of items inside the {@link ArrayValue} and moving the current {@link IValue} that has this index to the
    *        next index
    * @param simpleValueKind
    *        the {@link SimpleValueKind} the new {@link SimpleValue}
    * @param simpleValue
    *        the simple value to set to the new {@link SimpleValue}
    * @throws RuntimeException
    *        if write access is denied for the super owner {@link IComponent} of this {@link ISimpleValue} or if the
    *         given
    *         <code>simpleValue</code> is not valid for the given <code>SimpleValueKind</code> or if the
    *         <code>SimpleValueKind</code> is not supported for the property type of this {@link ISimpleValue}
    */
   public static void perform(ArrayValue arrayValue, int index, SimpleValueKind simpleValueKind,
      Object simpleValue) {
      // Validation precedes every mutation so a failed call leaves AST and model untouched.
      WriteUtil.assertWriteAllowed(SemanticModelUtils.resolveComponentFor(arrayValue));
      WriteUtil.assertIndexInArrayValueCount(arrayValue, index);
      // Default-property arrays hold only components, so simple values are refused.
      if (arrayValue.isValueOfDefaultProperty()) {
         throw QMLCorePlugin.error("Cannot insert simple value to default property: "
            + arrayValue.getOwnerProperty());
      }
      // the simple value kind is one of the ones allowed for this ArrayValue
      if (!arrayValue.getAllowedValueType().isSimpleValueAllowed(simpleValueKind)) {
         throw QMLCorePlugin.error("Property types does not allow simpleValueKind: " + simpleValueKind);
      }

      // the simple value itself is valid for the given simple value kind
      ValueKindSupport support = ValueKindSupport.getFor(simpleValueKind);
      // The value is checked against its kind before it is turned into AST, so no invalid literal
      // is ever written.
      if (!support.isValidSimpleValue(simpleValue)) {
         throw QMLCorePlugin.error("Invalid simpleValue: Kind: " + simpleValueKind + ", Value: " + simpleValue);
      }

      ASTExpression newASTExpression = support.createSimpleASTExpression(simpleValue);

      // Looked up before insertion, while index still names the element that will follow the new
      // one.
      ASTElement beforeElement = WriteUtil.findASTElementForValueAt(arrayValue, index);

      ASTArray astArray = WriteUtil.convertNamedArrayValueToASTArray(arrayValue);
      WriteUtil.insertIntoASTArrayBefore(astArray, newASTExpression, beforeElement);

      SimpleValue newSimpleValue =
         new SimpleValue(arrayValue.getModel(), newASTExpression.getUniqueID(), simpleValueKind);

      // Parsed back from the created expression, so the stored value is what the AST actually
      // represents.
      UpdateSimpleValue.updateFromAST(newSimpleValue, arrayValue.isConnectedToModel(), arrayValue, newASTExpression);

      WriteUtil.insertToArrayValue(arrayValue, index, newSimpleValue);
      WriteUtil.markDirtyHierachyFlagsUpToRoot(arrayValue.getOwner());
   }
}
