package com.brarovia.tad.tools.qml.core.internal.model.semantic.write;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.model.MasterModel;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ArrayValue;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.Property;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.Value;
import com.brarovia.tad.tools.qml.core.model.IValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;

import java.util.ArrayList;
import java.util.List;

/**
 * Writing operations for {@link ArrayValue} that remove the specified {@link Value} or all {@link Value}s inside
 * this {@link ArrayValue}.
 * 
 */
public class WriteArrayValueRemoveValue {

   /**
    * Removes all {@link Value}s contained in {@link ArrayValue#getValueList()}.
    * 
    * @param arrayValue
    *        the {@link ArrayValue} to remove all {@link Value}s from
    * @throws RuntimeException
    *         if write access is denied for this {@link ArrayValue} or if a removal did not remove exactly one
    *         {@link Value}
    */
   public static void performAll(ArrayValue arrayValue) {
      // Removes index 0 repeatedly until the array is empty; each pass must shrink the count by
      // exactly one.
      int beforeCount;
      int afterCount;
      do {
         beforeCount = arrayValue.getValueCount();
         // An empty array returns at once; this is also the only normal exit of the loop.
         if (beforeCount <= 0) {
            return;
         }
         perform(arrayValue, 0);
         afterCount = arrayValue.getValueCount();
      } while (beforeCount == afterCount + 1);

      // just make sure that the above remove method actually removes something, otherwise we might accidentally get an
      // endless loop
      throw QMLCorePlugin.error("Internal error: perform(index) did remove proper amount of elements: beforeCount: "
         + beforeCount + ", afterCount: " + afterCount + " ArrayValue: " + arrayValue);
   }

   /**
    * Removes the {@link Value} <code>valueToRemove</code> contained in the {@link List} returned by
    * {@link ArrayValue#getValueList()}.
    * 
    * @param arrayValue
    *        the {@link ArrayValue} to remove the {@link Value} from
    * @param valueToRemove
    *        the {@link Value} to remove
    * @throws RuntimeException
    *         if write access is denied for this {@link ArrayValue} or if the given <code>valueToRemove</code> is not
    *         contained in the {@link List} returned by {@link ArrayValue#getValueList()}
    */
   public static void perform(ArrayValue arrayValue, IValue valueToRemove) {
      // Lookup uses equals via indexOf, so the first equal value is removed; a missing value is an
      // error, not a no-op.
      int index = arrayValue.getValueList().indexOf(valueToRemove);
      if (index < 0) {
         throw QMLCorePlugin.error("Cannot remove Value from ArrayValue: ArrayValue: " + arrayValue + ", Value: "
            + valueToRemove);
      }
      perform(arrayValue, index);
   }

   /**
    * Removes the {@link Value} contained in the {@link List} returned by {@link ArrayValue#getValueList()} at the
    * specified <code>index</code>.
    * 
    * @param arrayValue
    *        the {@link ArrayValue} to remove the {@link Value} from
    * @param index
    *        the index of the element inside the returned {@link List} of {@link Value} to remove
    * @throws RuntimeException
    *         if write access is denied for this {@link ArrayValue}
    */
   public static void perform(ArrayValue arrayValue, int index) {
      // Only the write check runs here; an index out of range fails in get with an
      // IndexOutOfBoundsException.
      WriteUtil.assertWriteAllowed(arrayValue);

      MasterModel context = arrayValue.getModel().getContext();

      Value valueToRemove = arrayValue.getValueList().get(index);
      ASTExpression astValue = (ASTExpression) context.getASTElementFor(valueToRemove);
      // The return value tells whether the AST detached more than the element itself, which drives
      // the property handling below.
      boolean astDetach = WriteUtil.removeASTElementRepresentingValueInArrayValue(astValue, false);

      Property property = (Property) arrayValue.getOwner();

      // Default properties stay as they are; only named properties become artificially added when
      // their AST is gone.
      boolean disconnectNamedProperty = astDetach && !property.isDefaultProperty();
      if (disconnectNamedProperty) {
         // the ast elements has been detached, thus we have to make the named property unnamed / artificially added
         property.internalSetNamedProperty(true, false, null, arrayValue);
      }

      // Disconnects the removed value and clears its owner and AST before it leaves the list.
      UpdateValue.updateFromAST(valueToRemove, false, null, null);

      // A copy is edited so the list is replaced in one internalSet call instead of being mutated
      // in place.
      List<Value> newValueList = new ArrayList<>(arrayValue.getValueList());
      newValueList.remove(index);

      // A disconnected named property also leaves the array disconnected; otherwise the previous
      // connection state is kept.
      arrayValue.internalSet(true, disconnectNamedProperty
         ? false
         : arrayValue.isConnectedToModel(), arrayValue.getOwnerProperty(), newValueList);

      // Dirty flags start at the array itself, unlike the inserts, which start at its owner.
      WriteUtil.markDirtyHierachyFlagsUpToRoot(arrayValue);
   }
}
