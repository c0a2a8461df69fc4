package com.brarovia.tad.tools.qml.core.internal.model.semantic.write;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ArrayValue;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ReferenceValue;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.SemanticModelUtils;
import com.brarovia.tad.tools.qml.parser.ast.ASTArray;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTSimpleName;

import java.util.List;

/**
 * Writing operations for {@link ArrayValue} that insert an {@link ReferenceValue} on a specified position.
 * 
 */
public class WriteArrayValueInsertReferenceValue {

   /**
    * Adds a new {@link ReferenceValue} containing the given <code>instanceID</code> to the {@link ArrayValue} at the
    * given <code>index</code>.
    * 
    * @param arrayValue
    *        the {@link ArrayValue} to add the new {@link ReferenceValue} to
    * @param index
    *        the index of the new {@link ReferenceValue} inside the {@link ArrayValue} (thereby increasing the current
    *        size of items inside the {@link ArrayValue} and moving the current {@link IValue} that has this index to
    *        the next index
    * @param instanceID
    *        the id of the reference to create; must be a valid AST instance id
    * @throws RuntimeException
    *        if write access is denied for the super owner {@link IComponent} of this {@link IReferenceValue} or if the
    *         given
    *         <code>instanceID</code> is not a valid AST id
    */
   public static void perform(ArrayValue arrayValue, int index, String instanceID) {
      // All checks run before the AST is touched, so a rejected call changes nothing.
      WriteUtil.assertWriteAllowed(SemanticModelUtils.resolveComponentFor(arrayValue));
      WriteUtil.assertIndexInArrayValueCount(arrayValue, index);
      if (arrayValue.isValueOfDefaultProperty()) {
         throw QMLCorePlugin.error("Cannot insert reference value to default property: "
            + arrayValue.getOwnerProperty());
      }

      // The message mentions components, but what is checked is whether references are allowed.
      if (!arrayValue.getAllowedValueType().isReferenceAllowed()) {
         throw QMLCorePlugin.error("ArrayValue does not allow components: " + arrayValue);
      }

      if (!WriteUtil.isValidInstanceID(instanceID)) {
         throw QMLCorePlugin.error("Invalid instanceID: " + instanceID);
      }

      ASTElement beforeElement = WriteUtil.findASTElementForValueAt(arrayValue, index);

      // A reference is written as a bare simple name holding the instance id.
      ASTExpression newASTExpression = new ASTSimpleName(instanceID);

      ASTArray astArray = WriteUtil.convertNamedArrayValueToASTArray(arrayValue);
      WriteUtil.insertIntoASTArrayBefore(astArray, newASTExpression, beforeElement);

      // The reference may point to any of the allowed base component types of the array.
      List<IComponentInfo> baseComponentInfoList = arrayValue.getAllowedValueType().getBaseComponentInfoList();
      ReferenceValue newReferenceValue =
         new ReferenceValue(arrayValue.getModel(), newASTExpression.getUniqueID(), baseComponentInfoList);

      UpdateReferenceValue.updateFromAST(newReferenceValue, arrayValue.isConnectedToModel(), arrayValue,
         newASTExpression);

      // Inserted into the semantic list only after being built from its AST node.
      WriteUtil.insertToArrayValue(arrayValue, index, newReferenceValue);
      WriteUtil.markDirtyHierachyFlagsUpToRoot(arrayValue.getOwner());
   }
}
