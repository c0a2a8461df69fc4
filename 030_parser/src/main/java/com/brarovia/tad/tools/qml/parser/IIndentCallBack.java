/*
 * Lets indentation code query the host document: its existence, text, cursor, line starts,
 * delimiters, whitespace runs and tab counts.
 */
package com.brarovia.tad.tools.qml.parser;

public interface IIndentCallBack {
	boolean isDocumentExists();

	String getDocumentText();

	int[] getCurrentDelimiterIndex(String wholeLine, int offset);

	int getCurrentCursorPos();

	int findLineStartOffset(int offset);

	int findWhiteSpaceLength(int offset, int direction);

	int countTabsInDocument(int offset, int length);
}
