/*
 * Reconciles an array value's elements with a new sequence of AST expressions. It reuses old
 * elements that still match, creates values for the rest, and disconnects old elements that
 * nothing claimed. The two public entry points are split by whether the array belongs to a default
 * property, and each throws for the other case. Named properties accept an array expression, a
 * single expression or null, and keep null slots; default properties drop entries that produce no
 * value.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.write;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.model.SemanticModel;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ArrayValue;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.Property;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.Value;
import com.brarovia.tad.tools.qml.core.model.IValueType;
import com.brarovia.tad.tools.qml.parser.ast.ASTArray;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class UpdateArrayValue {
    public static boolean updateFromAST(ArrayValue arrayValue, boolean newIsConnected, Property newValueOwner, ASTExpression newASTArrayExpression) {
        if (arrayValue.isValueOfDefaultProperty()) {
            throw QMLCorePlugin.error("This method can handle only values of named properties: " + arrayValue);
        }
        // An array expression is iterated element by element.
        if (newASTArrayExpression instanceof ASTArray) {
            return updateFromASTCore(arrayValue, newIsConnected, newValueOwner, true, (ASTArray) newASTArrayExpression);
        }
        // A single non-array expression is treated as a one-element array.
        if (newASTArrayExpression != null) {
            return updateFromASTCore(arrayValue, newIsConnected, newValueOwner, true, Collections.singleton(newASTArrayExpression));
        }
        // No expression means an empty array, so every old element falls through to the disconnect
        // loop below.
        return updateFromASTCore(arrayValue, newIsConnected, newValueOwner, true, Collections.emptyList());
    }

    public static boolean updateFromASTDefaultProperty(ArrayValue arrayValue, boolean newIsConnected, Property newValueOwner, List<ASTExpression> newASTDefaultList) {
        if (arrayValue.isValueOfDefaultProperty()) {
            // Default properties pass false, so expressions yielding no value leave no null slot.
            return updateFromASTCore(arrayValue, newIsConnected, newValueOwner, false, newASTDefaultList);
        }
        throw QMLCorePlugin.error("This method can handle only values of default properties: " + arrayValue);
    }

    private static boolean updateFromASTCore(ArrayValue arrayValue, boolean newIsConnected, Property newValueOwner, boolean allowNullValues, Iterable<ASTExpression> newASTIterable) {
        // Becomes true when any element update reports a change or any old element is dropped; it
        // is then handed to internalSet.
        boolean notifyAndReset = false;
        List<Value> newValueList = new ArrayList<>();
        SemanticModel model = arrayValue.getModel();
        List<Value> oldValueList = arrayValue.getValueList();
        IValueType allowedValueType = arrayValue.getAllowedValueType();
        // A working copy, so claimed elements can be removed and each old element is reused at
        // most once. Example: old [a, b], expressions [x, y] where only y fits a; x gets a new
        // value, y reuses a, and b is disconnected.
        List<Value> toResolveValueList = new ArrayList<>(oldValueList);
        if (newASTIterable != null) {
            Iterator<ASTExpression> astIterator = newASTIterable.iterator();
            while (astIterator.hasNext()) {
                ASTExpression astExpression = astIterator.next();
                Value matchingValue = null;
                NonArrayValueResolver resolver = NonArrayValueResolver.create(model, allowedValueType, astExpression);
                Iterator<Value> valueIterator = toResolveValueList.iterator();
                // Scans the remaining old elements in order, and the first one that fits is taken.
                while (true) {
                    if (valueIterator.hasNext()) {
                        Value value = valueIterator.next();
                        if (resolver.isMatchingValueByIdentityAndType(value)) {
                            // Removing through the list rather than the iterator works only
                            // because the loop breaks right after; continuing to iterate would
                            // fail.
                            toResolveValueList.remove(value);
                            matchingValue = value;
                            break;
                        }
                    } else {
                        break;
                    }
                }
                if (matchingValue == null) {
                    // Can still be null when the block fallback got a null expression.
                    matchingValue = resolver.createValue();
                }
                if (matchingValue != null) {
                    newValueList.add(matchingValue);
                    // Reused elements are updated as well, so their connection state, owner and
                    // expression follow the new AST.
                    if (UpdateValue.updateFromAST(matchingValue, newIsConnected, arrayValue, astExpression)) {
                        notifyAndReset = true;
                    }
                } else if (allowNullValues) {
                    newValueList.add(null);
                }
            }
        }
        // Values left unmatched are disconnected from the array
        for (Value unresolvedValue : toResolveValueList) {
            // Null slots kept from an earlier named-property update are skipped here.
            if (unresolvedValue != null) {
                // Disconnects the dropped element by clearing its connection, owner and
                // expression.
                UpdateValue.updateFromAST(unresolvedValue, false, null, null);
                notifyAndReset = true;
            }
        }
        // The result is internalSet's answer, given the change flag and the rebuilt list.
        return arrayValue.internalSet(notifyAndReset, newIsConnected, newValueOwner, newValueList);
    }
}
