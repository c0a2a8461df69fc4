package com.brarovia.tad.tools.qml.core.internal.model.semantic.write;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.model.SemanticModel;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ArrayValue;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.EnumInfo;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.EnumValue;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.EnumValueInfo;
import com.brarovia.tad.tools.qml.core.internal.model.util.ModelInfoInSyncWithSemanticValidator;
import com.brarovia.tad.tools.qml.core.model.SemanticModelUtils;
import com.brarovia.tad.tools.qml.parser.ast.ASTArray;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTQualifiedName;

/**
 * Writing operations for {@link ArrayValue} that insert an {@link EnumValue} on a specified position.
 * 
 */
public class WriteArrayValueInsertEnumValue {

   /**
    * Adds a new {@link EnumValue} containing the given <code>enumInfo</code> and <code>enumValueInfo</code> to the
    * {@link ArrayValue} at the given <code>index</code>.
    * 
    * @param arrayValue
    *        the {@link ArrayValue} to add the new {@link EnumValue} to
    * @param index
    *        the index of the new {@link EnumValue} inside the {@link ArrayValue} (thereby increasing the current size
    *        of items inside the {@link ArrayValue} and moving the current {@link IValue} that has this index to the
    *        next index
    * @param enumInfo
    *        the type of {@link IEnumInfo} that this {@link IEnumValue} should have
    * @param enumValueInfo
    *        the type of {@link IEnumValueInfo} that this {@link IEnumValue} should have
    * @throws RuntimeException
    *        if write access is denied for the super owner {@link IComponent} of this {@link IEnumValue} or if the given
    *         <code>enumInfo</code> is not part of the {@link ModelInfo} of this {@link ISemanticModel}
    */
   public static void perform(ArrayValue arrayValue, int index, EnumInfo enumInfo, EnumValueInfo enumValueInfo) {
      // All validation comes before any AST or model change; a failure leaves nothing
      // half-inserted.
      WriteUtil.assertWriteAllowed(SemanticModelUtils.resolveComponentFor(arrayValue));
      WriteUtil.assertIndexInArrayValueCount(arrayValue, index);
      // Default-property arrays hold only components, so enum values are refused here.
      if (arrayValue.isValueOfDefaultProperty()) {
         throw QMLCorePlugin.error("Cannot insert enum value to default property: " + arrayValue.getOwnerProperty());
      }
      if (!ModelInfoInSyncWithSemanticValidator.isValidEnumInfo(arrayValue.getModel().getContext(), enumInfo)) {
         throw QMLCorePlugin.error("EnumInfo is not held by actual ModelInfo: " + enumInfo);
      }
      if (!arrayValue.getAllowedValueType().isEnumInfoAllowed(enumInfo)) {
         throw QMLCorePlugin.error("ArrayValue does not allow enum: ArrayValue: " + arrayValue + ", Enum: " + enumInfo);
      }
      // The enum value must belong to this very enum; a value from a different enum of the same
      // name is rejected.
      if (!enumInfo.getEnumValueInfoList().contains(enumValueInfo)) {
         throw QMLCorePlugin.error("Incompatible enum with enum value: Enum: " + enumInfo + ", Enum Value: "
            + enumValueInfo);
      }

      SemanticModel model = arrayValue.getModel();

      ASTElement beforeElement = WriteUtil.findASTElementForValueAt(arrayValue, index);
      // Written as a qualified name of enum QML name and value, for example Enum.Value.
      ASTExpression newASTExpression = new ASTQualifiedName(new String[] { enumInfo.getQMLName(),
         enumValueInfo.getEnumValue() });

      // Named array values may not yet be held in an AST array; this yields the array to insert
      // into.
      ASTArray astArray = WriteUtil.convertNamedArrayValueToASTArray(arrayValue);
      WriteUtil.insertIntoASTArrayBefore(astArray, newASTExpression, beforeElement);

      // Keyed by the unique id of the newly inserted expression, tying the semantic value to its
      // AST node.
      EnumValue newEnumValue = new EnumValue(model, newASTExpression.getUniqueID(), enumInfo);

      UpdateEnumValue.updateFromAST(newEnumValue, arrayValue.isConnectedToModel(), arrayValue, newASTExpression);

      WriteUtil.insertToArrayValue(arrayValue, index, newEnumValue);
      // Marks the owning parts dirty up to the root so later processing sees the change.
      WriteUtil.markDirtyHierachyFlagsUpToRoot(arrayValue.getOwner());
   }
}
