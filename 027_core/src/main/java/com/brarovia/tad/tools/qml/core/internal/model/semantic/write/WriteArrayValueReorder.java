package com.brarovia.tad.tools.qml.core.internal.model.semantic.write;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.model.MasterModel;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ArrayValue;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.Value;
import com.brarovia.tad.tools.qml.core.model.IValue;
import com.brarovia.tad.tools.qml.core.util.TypeUtil;
import com.brarovia.tad.tools.qml.parser.ast.ASTArray;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTList;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLMember;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reorders elements in ArrayValue. Requested value list has to have all the current values held by ArrayValue
 * and cannot contain anything else that is not held by this ArrayValue (including null values).
 * 
 */
public class WriteArrayValueReorder {

	/**
	 * @param arrayValue
	 *            currently held by the same context SemanticModel
	 * @param requestedOrderValueList
	 *            list with the same value instances as held by this ArrayValue. No null values, single instance can be
	 *            only added once.
	 */
	public static void perform(ArrayValue arrayValue, List<? extends IValue> requestedOrderValueList) {
		WriteUtil.assertWriteAllowed(arrayValue);
		List<Value> oldValueList = arrayValue.getValueList();
		// The check runs before the size shortcut so that even a zero- or one-element array
		// rejects a list with extra, missing or null entries.
		if (!TypeUtil.hasSameItemsWhileOrderVary(oldValueList, requestedOrderValueList)) {
			throw QMLCorePlugin.error("Requested value list has outstanding or missing values: Requested: "
				+ requestedOrderValueList + " Expected: " + oldValueList);
		}
		// With zero or one value every permutation is the same order, so the AST is left
		// untouched.
		if (arrayValue.getValueCount() <= 1) {
			// reordering isn't needed
			return;
		}

		MasterModel context = arrayValue.getModel().getContext();

		// remove old ASTExpression elements
		Map<IValue, ASTExpression> valueToASTExpressionMap = new HashMap<IValue, ASTExpression>();
		// All expressions are detached first and remembered by value; the loop below re-adds them
		// in the new order, so the map must hold every old value.
		for (IValue value : oldValueList) {
			ASTElement astElement = context.getASTElementFor(value);
			// A value with no expression behind it could not be re-added, so the whole reorder
			// stops here; expressions already detached in earlier iterations stay detached.
			if (!(astElement instanceof ASTExpression)) {
				throw QMLCorePlugin
					.error("Missing or incompatible ASTExpression for a value: Value: " + value + " ASTExpression: " + astElement);
			}
			ASTExpression astExpression = (ASTExpression) astElement;
			valueToASTExpressionMap.put(value, astExpression);
			WriteUtil.removeASTElementRepresentingValueInArrayValue(astExpression, true);
		}

		// choose where the reordered expressions are written
		boolean asArray;
		ASTList<ASTQMLMember> astList;
		ASTArray astArray;
		if (arrayValue.isValueOfDefaultProperty()) {
			// A default property holding only components is written as plain object members; one
			// non-component value forces the whole list into the default array.
			if (!hasAnyNonComponentValue(requestedOrderValueList)) {
				// components only: write them directly as members of the owner object
				ASTQMLObject astObject = (ASTQMLObject) context.getASTElementFor(arrayValue.getOwnerProperty().getOwner());
				astList = astObject.getMembers();
				asArray = false;
				astArray = null;
			} else {
				// create or get default array
				ASTArray defaultASTArray = WriteUtil.findOrCreateASTArrayForDefaultArrayValue(arrayValue);
				asArray = true;
				astList = null;
				astArray = defaultASTArray;
			}
		} else {
			// named property value has to be used
			ASTQMLNamedValue astNamedValue = (ASTQMLNamedValue) context.getASTElementFor(arrayValue.getOwnerProperty());
			// A named array property is expected to already hold an ASTArray as its value; any
			// other expression fails this cast.
			astArray = (ASTArray) astNamedValue.getValue();
			asArray = true;
			astList = null;
		}

		// write new expression
		List<Value> newValueList = new ArrayList<Value>();
		for (IValue iRequestedOrderValue : requestedOrderValueList) {
			// The cast holds because the same-items check above accepted only instances already
			// stored in the array's own value list.
			Value requestedOrderValue = (Value) iRequestedOrderValue;
			newValueList.add(requestedOrderValue);
			// add expression element
			ASTExpression astExpression = valueToASTExpressionMap.get(requestedOrderValue);
			// Each expression is appended at the end, so the written order follows the requested
			// list.
			if (asArray) {
				// add as array member
				astArray.add(new ASTExpression[] { astExpression });
			} else {
				// add as qml member
				ASTQMLNamedValue astNamedValue = new ASTQMLNamedValue(astExpression);
				astList.add(new ASTQMLMember[] { astNamedValue });
			}
		}

		// set new "real" value list
		arrayValue.internalSet(false, true, arrayValue.getOwnerProperty(), newValueList);

		// Dirty flags go up to the root so that every ancestor sees the change.
		WriteUtil.markDirtyHierachyFlagsUpToRoot(arrayValue.getOwner());
	}

	/**
	 * Returns false for an empty list, so an empty request counts as components only.
	 */
	private static boolean hasAnyNonComponentValue(List<? extends IValue> requestedOrderValueList) {
		for (IValue value : requestedOrderValueList) {
			if (value.getKind() != IValue.Kind.COMPONENT) {
				return true;
			}
		}
		return false;
	}

}
