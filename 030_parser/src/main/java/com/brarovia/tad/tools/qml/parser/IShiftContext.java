package com.brarovia.tad.tools.qml.parser;

import com.brarovia.tad.tools.qml.parser.ast.ASTElement;

/**
 * Used when shifting AST offsets after an edit; each resolve method maps an old index to its new
 * value for the given element.
 */
public interface IShiftContext {
	/**
	 * @return new start index
	 */
	public int resolveStartIndex(int offset, ASTElement ast);
	/**
	 * @return new stop index
	 */
	public int resolveStopIndex(int offset, ASTElement ast);

	public ASTElement getParent();
	public int getChildIndex();
}
