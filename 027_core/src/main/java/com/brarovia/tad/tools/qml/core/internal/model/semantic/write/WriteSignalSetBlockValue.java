package com.brarovia.tad.tools.qml.core.internal.model.semantic.write;

import com.brarovia.tad.tools.qml.core.internal.model.semantic.Signal;
import com.brarovia.tad.tools.qml.parser.ast.ASTBlock;
import com.brarovia.tad.tools.qml.parser.ast.ASTStatementExpression;

/**
 * Sets an empty block statement to a signal value. The signal must be accesible {@link Signal#getOwner()}.
 * 
 */
public class WriteSignalSetBlockValue {

	/**
	 * Assigns an empty block value into signal. If signal has any value, its replaced.
	 */
	public static void performEmpty(Signal signal) {
		WriteUtil.assertWriteAllowed(signal.getOwner());
		// The new handler body is an empty block, and any existing value is replaced by it.
		ASTStatementExpression newASTExpression = new ASTStatementExpression(new ASTBlock());
		WriteUtil.writeSignalValue(signal, newASTExpression);
	}

}
