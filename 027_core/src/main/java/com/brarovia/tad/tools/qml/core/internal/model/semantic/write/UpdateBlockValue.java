/*
 * Updates a block value from only the connection state and the owner, ignoring the expression; any
 * expression counts as matching a block, so the resolver decides.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.write;

import com.brarovia.tad.tools.qml.core.internal.model.semantic.BlockValue;
import com.brarovia.tad.tools.qml.core.model.IValueOwner;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;

public class UpdateBlockValue {

    public static boolean updateFromAST(BlockValue blockValue, boolean newIsConnected, IValueOwner newValueOwner, ASTExpression newASTExpression) {
        return blockValue.internalSet(newIsConnected, newValueOwner);
    }

    static boolean isMatchingBlockValue(ASTExpression astExpression) {
        return true;
    }
}
