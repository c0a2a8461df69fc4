package com.brarovia.tad.tools.qml.parser;

/**
 * Types of qml tokens (syntax elements) requiring
 * color coding by clients.
 */
public enum QMLTokenType {
	/** Fragment of text that couldn't be parsed */
	ERROR,
	/** Token representing whitespace */
	WHITESPACE,
	/** Token representing a comment */
	COMMENT,
	/** Token representing one of QML's reserved words */
	KEYWORD,
	/** All other tokens that don't have a specific meaning
	 * in qml */
	OTHERS,
	/** Braces, brackets*/
	BRACE,	
	/** Operators like +,-,>,<,? etc. */
	OPERATOR,
	/** Numeric literal */
	NUMBER,
	/** String literal */
	STRING,
	/** Object name */
	OBJECT,
	/** Property name */
	PROPERTY,
	/**TypeName literal*/
	TYPE,
	/** Invokable name */
	INVOKABLE,
	/** Signal name */
	SIGNAL,
	/** Slot name */
	SLOT;
}
